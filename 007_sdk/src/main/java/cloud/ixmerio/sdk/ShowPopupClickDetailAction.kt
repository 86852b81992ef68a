/*
 * Handles a tap on the preview. It always sends the PREVIEW_CLICK_DETAIL trace, then stops if the
 * data asks for a custom action. Otherwise it sets a transition animation when allowed on
 * non-tablets and passes the preview to the callback.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.network.IxmeRioEvent

internal class ShowPopupClickDetailAction(
    private val preview: IxmeRioPlayerPreview?,
    private val data: IxmeRioPlayerPreviewData,
    private val activity: Activity,
    private val callback: (IxmeRioPlayerPreview) -> Unit
) : () -> Unit {
    override fun invoke() {
        val p = preview ?: return
        p.sendEventTrace(
            "PREVIEW_CLICK_DETAIL",
            IxmeRioEvent.EventCategory.DETAIL_PLAYER,
            IxmeRioEvent.EventType.USER,
            p.ixmerioSessionId
        )
        if (data.useCustomAction) {
            return
        }
        if (data.canTransition && !activity.isTablet()) {
            IxmeRioBasePlayer.setPreviewTransitionAnimation(activity, p)
        }
        callback.invoke(p)
    }
}
