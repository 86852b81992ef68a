package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * Messages between the UGC upload page and the app: page to app (SDK_UGC_*, ON_SHORTFORM_UGC_*,
 * CLOSE_*) and app to page (SET_SHOW_UGC_EDIT_PAGE*, ON_CLICK_SYSTEM_BACK_BUTTON), by name.
 * INTERNAL_MESSAGE is the metadata type of page messages not meant for the app.
 */
@Keep
enum class IxmeRioShortformUploaderEvent {
    SET_SHOW_UGC_EDIT_PAGE,
    SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS,
    ON_CLICK_SYSTEM_BACK_BUTTON,
    SDK_UGC_CLICK_VIDEO_EDIT,
    SDK_UGC_CLICK_VIDEO_PLAY,
    SDK_UGC_CLICK_COVER_CHANGE,
    SDK_UGC_UPLOAD_COMPLETE,
    SDK_UGC_NETWORK_ERROR,
    ON_SHORTFORM_UGC_EDIT_INITIALIZED,
    CLOSE_UGC_LIST_PAGE,
    CLOSE_SHORTFORM_UGC_DETAIL;

    companion object {
        const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
    }
}
