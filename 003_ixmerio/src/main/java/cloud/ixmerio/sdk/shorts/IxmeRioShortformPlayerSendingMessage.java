/*
 * Names of messages sent from the native side to the shortform player. The first group reports
 * video state.
 */
package cloud.ixmerio.sdk.shorts;

import androidx.annotation.Keep;

@Keep
public enum IxmeRioShortformPlayerSendingMessage {
    ON_VIDEO_DURATION_CHANGED,
    ON_VIDEO_TIME_UPDATED,
    ON_VIDEO_MUTED,
    ON_VIDEO_PAUSED,

    /**
     * This group covers comment input, detail-page activity, layout margins and heights, the
     * system back button and the client version.
     */
    ON_COMMENT_NATIVE_INPUT_SHOWN,
    ON_SHORTFORM_DETAIL_PAGE_ACTIVE,
    ON_SHORTFORM_DETAIL_PAGE_INACTIVE,
    SEND_SHORTFORM_COMMENT_INPUT_VALUE,
    SET_COMMENT_LIST_MARGIN_BOTTOM,
    SET_COMMENT_INPUT_HEIGHT,
    ON_CLICK_SYSTEM_BACK_BUTTON,
    SEND_CLIENT_VERSION,
    ON_VIDEO_LOOPED,
    ON_CHANGED_SESSION_INFO,
    SET_SHORTFORM_SINGLE_DETAIL_VIEW,
    SET_CUSTOM_SHORTFORM,
}
