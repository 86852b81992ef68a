/*
 * Stores the guest UID in a private SharedPreferences file, which is opened lazily on first use.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.content.SharedPreferences

class IxmeRioPreferencesUtilImpl(private val context: Context) : IxmeRioPreferencesUtil {
    private val sharedPreferences: SharedPreferences? by lazy {
        context.getSharedPreferences("IxmeRio-Preference", Context.MODE_PRIVATE)
    }

    companion object {
        private const val KEY_GUEST_UID = "key_guest_uid"
    }

    override fun getGuestUid(): String? {
        return sharedPreferences?.getString(KEY_GUEST_UID, null)
    }

    override fun setGuestUid(value: String?) {
        // Null or empty values are written as null, which removes the key, so getGuestUid then
        // returns null. commit writes synchronously.
        sharedPreferences?.edit()?.apply {
            if (value.isNullOrEmpty()) {
                putString(KEY_GUEST_UID, null)
            } else {
                putString(KEY_GUEST_UID, value)
            }
        }?.commit()
    }
}
