/*
 * Fetches the Google Play advertising ID info, or returns null when the AD_ID permission is not
 * granted, the call throws, or it takes longer than 3000 ms.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.WorkerThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

class IxmeRioAdIdUtil {

    companion object {
        @WorkerThread
        suspend fun get(context: Context): AdvertisingIdClient.Info? {

            return if (context.checkCallingOrSelfPermission("com.google.android.gms.permission.AD_ID") == PackageManager.PERMISSION_GRANTED) {
                withTimeoutOrNull(3000) {
                    // runInterruptible lets the timeout interrupt the blocking Play services call
                    // instead of waiting for it.
                    runInterruptible(Dispatchers.IO) {
                        // Exceptions from the call, such as Play services being unavailable,
                        // become null instead of propagating.
                        runCatching {
                            AdvertisingIdClient.getAdvertisingIdInfo(context)
                        }.getOrNull()
                    }
                }
            } else {
                null
            }
        }
    }
}
