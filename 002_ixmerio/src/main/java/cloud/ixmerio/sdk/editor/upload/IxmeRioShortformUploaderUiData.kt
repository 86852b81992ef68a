package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * What the UGC upload page shows: ratings, the "change video" action and hashtags. Sent to the
 * page in its URL (uiRating, uiVideoChange, uiHashTag) and with the edit-page message.
 */
@Keep
data class IxmeRioShortformUploaderUiData(
    @JvmField var rating: Boolean = true,
    @JvmField var videoChange: Boolean = true,
    @JvmField var hashTag: Boolean = true,
) : IxmeRioShortformUploaderBaseMessage()
