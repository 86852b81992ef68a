/*
 * Sets up a shortform preview once its popup window exists, then sizes and places that window on
 * screen. When invoked, it sets the card type, close button and corner radius, starts playback,
 * and attaches the host lifecycle when there is one. It also makes closing the preview hide the
 * shared popup. It then derives a fixed width or height from the preview's dimension ratio and
 * computes x and y from the chosen corner, margins, status bar and notch. These values are written
 * into static fields on IxmeRioBasePreview and then applied to the popup.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import android.widget.PopupWindow

import androidx.lifecycle.LifecycleOwner

import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.extension.safeUpdate
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType

internal class ShowPopupPositioner(
    private val preview: IxmeRioShortformPreview,
    private val cardType: IxmeRioShortformCardType,
    private val useCloseButton: Boolean,
    private val radius: Float,
    private val videoUrls: List<Pair<String, String>>,
    private val screenshotUrl: String,
    private val videoId: String,
    private val width: Int,
    private val height: Int,
    private val position: IxmeRioPreviewPositionConfig,
    private val marginLeft: Int,
    private val activity: Activity,
    private val marginTop: Int,
    private val view: View,
    private val marginRight: Int,
    private val marginBottom: Int
) : ((PopupWindow?) -> Unit) {
    override fun invoke(popup: PopupWindow?) {
        preview.type = cardType
        preview.useCloseButton(useCloseButton)
        preview.setRadius(radius)
        preview.start(videoUrls, screenshotUrl, videoId)
        preview.apply {
            // A lifecycle observer is attached only when the preview's context is a
            // LifecycleOwner; other contexts get none.
            when (context) {
                is LifecycleOwner -> {
                    setLifecycleObserver(context as LifecycleOwner)
                }
            }

            // Closing goes through the static IxmeRioBasePreview helper, not through the popup
            // passed to invoke.
            setOnCloseListener(object : IxmeRioShortformPreview.OnCloseListener {
                override fun onClosed(view: IxmeRioShortformPreview) {
                    IxmeRioBasePreview.innerHidePopup()
                }
            })

            // Nothing is resized or moved when the ratio is null or does not yield exactly two
            // integers.
            preview.getDimensionRatio()?.let {
                // For example "16:9" gives [16, 9]; parts that are not numbers are dropped, so
                // "16:x" leaves one element and is skipped.
                val ratio = it.split(":").mapNotNull { it.toIntOrNull() }
                if (ratio.size == 2) {
                    // Landscape ratios keep width and derive height, e.g. width 320 at 16:9 gives
                    // fixedHeight 320*9/16 = 180; otherwise height is kept, e.g. height 320 at
                    // 9:16 gives fixedWidth 180, with integer division truncating.
                    if (ratio[0] > ratio[1]) {
                        IxmeRioBasePreview.fixedHeight = this@ShowPopupPositioner.width * ratio[1] / ratio[0]
                    } else {
                        IxmeRioBasePreview.fixedWidth = this@ShowPopupPositioner.height * ratio[0] / ratio[1]
                    }
                    // Top corners sit marginTop below the status bar; bottom corners are measured
                    // up from the display height plus the notch height, less the box height and
                    // marginBottom.
                    when (position) {
                        IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                            IxmeRioBasePreview.positionX = marginLeft
                            IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + marginTop
                        }

                        IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                            // The box's right edge stays marginRight from the display edge, e.g.
                            // 1080 - 180 - 16 = 884.
                            IxmeRioBasePreview.positionX =
                                view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - marginRight
                            IxmeRioBasePreview.positionY = activity.getStatusBarHeight() + marginTop
                        }

                        IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                            IxmeRioBasePreview.positionX = marginLeft
                            IxmeRioBasePreview.positionY =
                                view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight +
                                activity.getNotchHeight() - marginBottom
                        }

                        IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                            IxmeRioBasePreview.positionX =
                                view.resources.displayMetrics.widthPixels - IxmeRioBasePreview.fixedWidth - marginRight
                            IxmeRioBasePreview.positionY =
                                view.resources.displayMetrics.heightPixels - IxmeRioBasePreview.fixedHeight +
                                    activity.getNotchHeight() -marginBottom
                        }
                    }
                    // The window is updated only for a non-null popup, and a null x or y is
                    // treated as 0.
                    popup?.safeUpdate(
                        IxmeRioBasePreview.positionX ?: 0,
                        IxmeRioBasePreview.positionY ?: 0,
                        IxmeRioBasePreview.fixedWidth,
                        IxmeRioBasePreview.fixedHeight
                    )
                }
            }

        }
    }
}
