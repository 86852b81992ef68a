/*
 * Builds the callback that runs once the preview popup window exists. When a preview is given, the
 * callback sets up the preview's close button, playback, lifecycle observer and close listener. It
 * then works out the popup's size and corner position from the preview's dimension ratio and
 * writes them into the shared static state on IxmeRioBasePreview. Finally it applies that state to
 * the window. Size and position are only computed when the ratio parses into exactly two integers.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

import androidx.lifecycle.LifecycleOwner

import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview

internal fun popupPositioner(
    ixmeRioShortformPreview : IxmeRioShortformPreview?,
    useCloseButton : Boolean,
    shortsUrlToPlay: List<Pair<String, String?>>?,
    screenshotToPlay: String?,
    referrer: String?,
    width: Int,
    height: Int,
    location: IxmeRioPreviewPositionConfig,
    marginLeft: Int,
    activity: Activity,
    marginTop: Int,
    view : View,
    marginRight: Int,
    marginBottom: Int
): (PopupWindow?) -> Unit {
    // The returned function does nothing at all when the captured preview is null, whatever popup
    // it receives.
    return fun (previewPopup: PopupWindow?) {
        if (ixmeRioShortformPreview != null) {
            ixmeRioShortformPreview.useCloseButton(useCloseButton)
            ixmeRioShortformPreview.start(shortsUrlToPlay, screenshotToPlay, referrer)
            // Observe the host lifecycle when the context is a LifecycleOwner.
            if (ixmeRioShortformPreview.context is LifecycleOwner) {
                ixmeRioShortformPreview.setLifecycleObserver(ixmeRioShortformPreview.context as LifecycleOwner)
            }
            // Hide the popup when the preview is closed.
            ixmeRioShortformPreview.setOnCloseListener {
                IxmeRioBasePreview.innerHidePopup()
            }
            val ratio = ixmeRioShortformPreview.dimensionRatio
            if (ratio != null) {
                // Parts that are not integers are dropped, so "16:9" gives [16, 9], while "16:x"
                // gives one part and skips all sizing and positioning.
                val parts = ratio.split(":").mapNotNull { it.toIntOrNull() }
                if (parts.size == 2) {
                    when {
                        // Only one side is fixed here; the other keeps whatever IxmeRioBasePreview
                        // already holds. For 16:9 with width 300, the height is 9*300/16 = 168
                        // after integer division. For 9:16 with height 400, the width is 9*400/16
                        // = 225. A square ratio such as 1:1 takes the width branch.
                        parts[0] > parts[1] -> // width > height
                            IxmeRioBasePreview.setFixedHeight(parts[1] * width / parts[0])

                        else -> IxmeRioBasePreview.setFixedWidth(parts[0] * height / parts[1])
                    }
                    when (location) {
                        IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                            IxmeRioBasePreview.setPositionX(marginLeft)
                            // Top corners sit below the status bar, so a 24 px bar and a 16 px
                            // margin give y = 40.
                            IxmeRioBasePreview.setPositionY(activity.getStatusBarHeight() + marginTop)
                        }

                        IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                            // The right edge is anchored to the screen width: 1080 - 225 - 16
                            // gives x = 839.
                            IxmeRioBasePreview.setPositionX(view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.getFixedWidth() - marginRight)
                            IxmeRioBasePreview.setPositionY(activity.getStatusBarHeight() + marginTop)
                        }

                        IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                            IxmeRioBasePreview.setPositionX(marginLeft)
                            // The bottom edge is measured up from the display height, and the
                            // notch height is added back in.
                            IxmeRioBasePreview.setPositionY(view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.getFixedHeight() + activity.getNotchHeight() - marginBottom)
                        }

                        IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                            IxmeRioBasePreview.setPositionX(view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.getFixedWidth() - marginRight)
                            IxmeRioBasePreview.setPositionY(view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.getFixedHeight() + activity.getNotchHeight() - marginBottom)
                        }

                        else -> Unit
                    }

                    // A null window skips this call, but the computed size and position stay
                    // stored on IxmeRioBasePreview.
                    previewPopup?.update(
                        IxmeRioBasePreview.getPositionX(),
                        IxmeRioBasePreview.getPositionY(),
                        IxmeRioBasePreview.getFixedWidth(),
                        IxmeRioBasePreview.getFixedHeight()
                    )
                }
            }
        }
    }
}
