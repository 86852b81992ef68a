/*
 * Persists the guest uid, ce id, bitrate and tutorial flag in a single private SharedPreferences
 * file named IxmeRio-Preference, behind the IxmeRioPreferencesUtil interface. The file is opened
 * lazily on first access, and every setter writes synchronously with commit.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context

internal class IxmeRioPreferencesUtilImpl(
    private val context: Context
) : IxmeRioPreferencesUtil {

    companion object {
        private const val KEY_GUEST_UID = "key_guest_uid"
        private const val KEY_CE_ID = "key_ce_id"
        private const val KEY_RTC_BITRATE = "key_rtc_bitrate"
        private const val KEY_SHOW_RTC_STREAM_TUTORIAL = "key_show_rtc_stream_tutorial"
    }

    /**
     * Opened on first use, so constructing the class does not touch storage.
     */
    private val sharedPreferences by lazy {
        context.getSharedPreferences("IxmeRio-Preference", Context.MODE_PRIVATE)
    }

    override var guestUid: String?
        get() {
            return sharedPreferences?.getString(KEY_GUEST_UID, null)
        }
        set(value) {
            val editor = sharedPreferences?.edit() ?: return
            // Null and "" both store null, which SharedPreferences treats as removing the key, so
            // the getter then returns null. A value such as "abc" is stored as is.
            if (value?.isEmpty() == null || value.isEmpty()) {
                editor.putString(KEY_GUEST_UID, null)
            } else {
                editor.putString(KEY_GUEST_UID, value)
            }
            editor.commit()
        }

    override var ceId: String?
        get() {
            return sharedPreferences?.getString(KEY_CE_ID, null)
        }
        set(value) {
            val editor = sharedPreferences?.edit() ?: return
            // Same rule as guestUid: null or "" clears the stored id.
            if (value?.isEmpty() == null || value.isEmpty()) {
                editor.putString(KEY_CE_ID, null)
            } else {
                editor.putString(KEY_CE_ID, value)
            }
            editor.commit()
        }

    /**
     * contains() tells a stored 0 apart from no value: a missing key gives null, while a stored 0
     * gives 0.
     */
    override fun getBitrate(): Int? =
        sharedPreferences.takeIf { it.contains(KEY_RTC_BITRATE) }?.getInt(KEY_RTC_BITRATE, 0)

    override fun setBitrate(bitrate: Int) {
        sharedPreferences.edit().putInt(KEY_RTC_BITRATE, bitrate).commit()
    }

    /**
     * Defaults to true until setShowRTCStreamTutorial writes false.
     */
    override fun isShowRTCStreamTutorial(): Boolean = sharedPreferences.getBoolean(KEY_SHOW_RTC_STREAM_TUTORIAL, true)

    override fun setShowRTCStreamTutorial(isShow: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_SHOW_RTC_STREAM_TUTORIAL, isShow).commit()
    }
}
