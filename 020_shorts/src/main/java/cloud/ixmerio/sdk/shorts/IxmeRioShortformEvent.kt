package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Event names the YouTube page sends to the app.
 */
@Keep
enum class IxmeRioShortformEvent {
    SDK_YOUTUBE_PLAYER_SUPPORT,
}
