/*
 * Opens shorts playback from a tapped popup, starting from the given short's id and parent srn.
 * The remote SDK config decides whether the related-data filter is passed along. Nothing opens if
 * that config has no sdk section.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity

import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

internal suspend fun playShortsFromPopup(
    activity: Activity,
    shortform: IxmeRioShortformData?,
    referrer: String?,
    shortformRelatedData: IxmeRioShortformRelatedData?,
) {
    val config = IxmeRioNetwork.getSafeShortsConfig().sdk ?: return
    // Both branches pass shouldOpenAll = true. When the config asks for the full collection list,
    // the only difference is that shortformRelatedData is left out.
    if (config.previewDetailCollectionListAll) {
        IxmeRioShortform.play(
            activity = activity,
            data = IxmeRioShortformCollectionData(
                shortsId = shortform?.shortsId,
                parentSrn = shortform?.srn,
                referrer = referrer,
                ),
            shouldOpenAll = true
        )
    }else{
        IxmeRioShortform.play(
            activity = activity,
            data = IxmeRioShortformCollectionData(
                shortsId = shortform?.shortsId,
                parentSrn = shortform?.srn,
                referrer = referrer,
            ),
            shouldOpenAll = true,
            shortformRelatedData = shortformRelatedData
        )
    }
}
