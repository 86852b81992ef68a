package cloud.ixmerio.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import coil.load

/**
 * The poster behind the embeddable player's video (IxmeRioBasePlayerView): the campaign's poster
 * image, scaled like the video (fit or zoom), shown full or in the PIP layout.
 */
class IxmeRioPlayerBackgroundImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private var isLandscapeImage = false

    init {
        addView(imageView)
    }

    /** Loads the poster; a landscape poster is fitted whatever the resize mode. */
    fun setImage(url: String, isLandscape: Boolean = false) {
        isLandscapeImage = isLandscape
        if (isLandscape) imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.load(url)
    }

    fun setResizeMode(resizeMode: IxmeRioExoPlayer.ResizeMode) {
        imageView.scaleType = if (resizeMode == IxmeRioExoPlayer.ResizeMode.RESIZE_MODE_FIT || isLandscapeImage) {
            ImageView.ScaleType.FIT_CENTER
        } else {
            ImageView.ScaleType.CENTER_CROP
        }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /** In PIP the poster fills the small window. */
    fun showPipMode() {
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        visibility = View.VISIBLE
    }
}
