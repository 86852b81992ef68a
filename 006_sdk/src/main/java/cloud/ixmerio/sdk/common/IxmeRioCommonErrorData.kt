/*
 * Pairs each error condition with its numeric code, taken from the IxmeRioCommonErrorCode constant
 * of the same name, and a fixed English message. @Keep stops shrinking tools from removing or
 * renaming the entries, so their names stay as written.
 */
package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/**
 * Each error the SDK reports: its [IxmeRioCommonErrorCode] and the message that goes with it.
 */
@Keep
enum class IxmeRioCommonErrorData(@IxmeRioCommonErrorCode val code: Int, val message: String) {
    /**
     * The four NOT_INITIALIZED entries cover values that are not yet set or loaded: access key,
     * share url, config and campaign key.
     */
    NOT_INITIALIZED_ACCESS_KEY(IxmeRioCommonErrorCode.NOT_INITIALIZED_ACCESS_KEY, "The access key is not set."),
    NOT_INITIALIZED_SHARE_URL(IxmeRioCommonErrorCode.NOT_INITIALIZED_SHARE_URL, "The share url is not set."),
    NOT_INITIALIZED_CONFIG(IxmeRioCommonErrorCode.NOT_INITIALIZED_CONFIG, "The config is not loaded."),
    NOT_INITIALIZED_CAMPAIGN_KEY(IxmeRioCommonErrorCode.NOT_INITIALIZED_CAMPAIGN_KEY, "The campaign key is not set."),
    REQUIRED_COMPONENT_ACTIVITY(IxmeRioCommonErrorCode.REQUIRED_COMPONENT_ACTIVITY, "A ComponentActivity is required."),
    /**
     * FAILED_ENCODING is the general encoding failure; the next two entries name the video and the
     * cover cases.
     */
    FAILED_ENCODING(IxmeRioCommonErrorCode.FAILED_ENCODING, "Encoding failed."),
    FAILED_VIDEO_ENCODING(IxmeRioCommonErrorCode.FAILED_VIDEO_ENCODING, "Video encoding failed."),
    FAILED_COVER_ENCODING(IxmeRioCommonErrorCode.FAILED_COVER_ENCODING, "Cover encoding failed."),
    REMOVED_VIDEO(IxmeRioCommonErrorCode.REMOVED_VIDEO, "The video was removed."),
    WITHOUT_THUMBNAIL(IxmeRioCommonErrorCode.WITHOUT_THUMBNAIL, "There is no thumbnail."),
    UNSUPPORTED_MEDIA(IxmeRioCommonErrorCode.UNSUPPORTED_MEDIA, "The media is not supported."),
    UNSUPPORTED_OS_PIP_MODE(IxmeRioCommonErrorCode.UNSUPPORTED_OS_PIP_MODE, "Picture-in-picture mode is not supported on this OS."),
    FAILED_PLAYER(IxmeRioCommonErrorCode.FAILED_PLAYER, "Playback failed."),
    /**
     * Three network stages are told apart: the request itself failing, its body not parsing, and a
     * body with no data.
     */
    FAILED_NETWORK(IxmeRioCommonErrorCode.FAILED_NETWORK, "The network request failed."),
    FAILED_JSON_PARSING(IxmeRioCommonErrorCode.FAILED_JSON_PARSING, "The response could not be parsed."),
    INVALID_NETWORK_RESPONSE(IxmeRioCommonErrorCode.INVALID_NETWORK_RESPONSE, "The response has no data."),
    FAILED_FETCH_DATA(IxmeRioCommonErrorCode.FAILED_FETCH_DATA, "The data could not be fetched."),
    /**
     * UNEXPECTED_ERROR is the catch-all for any condition no other entry names.
     */
    UNEXPECTED_ERROR(IxmeRioCommonErrorCode.UNEXPECTED_ERROR, "An unexpected error occurred.")
}
