package cloud.ixmerio.sdk.common.utils

/**
 * Stored identifiers; null means no value is stored.
 */
interface IxmeRioPreferencesUtil {
    var guestUid: String?
    var ceId: String?

    /** The streamer's chosen video bitrate (kbps); null when none was chosen. */
    fun getBitrate(): Int?
    fun setBitrate(bitrate: Int)

    /** Whether the streamer's tutorial is still to be shown (true until it was dismissed once). */
    fun isShowRTCStreamTutorial(): Boolean
    fun setShowRTCStreamTutorial(isShow: Boolean)
}
