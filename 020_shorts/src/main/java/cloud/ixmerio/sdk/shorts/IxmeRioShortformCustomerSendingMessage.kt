package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Names of the app-to-page messages that go to every shortform page at once (the constant's name
 * is the message name on the page side).
 */
@Keep
enum class IxmeRioShortformCustomerSendingMessage {
    ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
    ON_CHANGED_USER_AUTH_SDK,
    ON_CLICK_SHORTFORM_PREVIEW,
    ON_CLICK_SHORTFORM_PREVIEW_CLOSE,
    ON_SHORTFORM_PREVIEW_DRAGGED,
    ON_SHORTFORM_PREVIEW_HIDDEN,
    ON_SHORTFORM_PREVIEW_SHOWN,
    REQUEST_SHORTFORM_PREVIEW,
}
