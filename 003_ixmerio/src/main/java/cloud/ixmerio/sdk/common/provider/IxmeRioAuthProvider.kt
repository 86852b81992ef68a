/*
 * Runs startup work from the provider's onCreate, which Android calls before Application.onCreate.
 * It stores the context in IxmeRioCommon, seeds the guest uid from preferences, and then fetches
 * the advertising ID on an IO coroutine, storing its id in IxmeRioCommon.adId. The ad ID arrives
 * asynchronously, so code reading adId can see null until the lookup finishes, or for good if the
 * lookup yields nothing.
 */
package cloud.ixmerio.sdk.common.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.utils.IxmeRioAdIdUtil
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class IxmeRioAuthProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        context?.let {
            IxmeRioCommon.atomicContext.set(it)
            IxmeRioCommon.setGuestUid(IxmeRioPreferencesUtilImpl(it).guestUid)
            // The lookup can block for up to three seconds, so it runs off the main thread in a
            // scope that no lifecycle cancels.
            CoroutineScope(Dispatchers.IO).launch {
                IxmeRioAdIdUtil.get(it).also {
                    IxmeRioCommon.adId = it?.id
                }
            }

        }
        // Creation is reported as successful even when context is null and nothing was set up.
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("Not yet implemented")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        TODO("Not yet implemented")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        TODO("Not yet implemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        TODO("Not yet implemented")
    }

    override fun getType(uri: Uri): String? {
        TODO("Not yet implemented")
    }
}
