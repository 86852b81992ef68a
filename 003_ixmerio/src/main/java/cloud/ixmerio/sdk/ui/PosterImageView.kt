/*
 * Layered poster view that holds three ImageViews, all showing the same bitmap. setImage records
 * whether the image is landscape. show uses that flag and its own argument to leave exactly one
 * view visible, so setImage should come first. setAspectRatio changes the constraint ratio of
 * either image916 or image169.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import cloud.ixmerio.sdk.R

class PosterImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The layout is inflated into this view on first use of any image view. Its return value is
     * this container, and the findViewById lookups search it.
     */
    private val view by lazy {
        inflate(context, R.layout.view_poster_image_ixmerio, this)
    }
    private val backgroundImage by lazy { view.findViewById<ImageView>(R.id.imageFull) }
    private val backgroundImage916 by lazy { view.findViewById<ImageView>(R.id.image916) }
    private val backgroundImage169 by lazy { view.findViewById<ImageView>(R.id.image169) }
    private var isLandscapeImage = false
    fun setImage(bitmap: Bitmap, isLandscapeImage: Boolean = false) {
        this.isLandscapeImage = isLandscapeImage
        backgroundImage.setImageBitmap(bitmap)
        backgroundImage916.setImageBitmap(bitmap)
        backgroundImage169.setImageBitmap(bitmap)
    }

    fun setAspectRatio(ratio: String, isLandscape: Boolean = false) {
        // The existing ConstraintLayout params are changed in place with a ratio string such as
        // "9:16". The change shows once layout runs again.
        val cl = if(isLandscape) backgroundImage169.layoutParams as LayoutParams else backgroundImage916.layoutParams as LayoutParams
        cl.dimensionRatio = ratio
    }
    /**
     * The stored landscape-image flag overrides the argument. A landscape image always shows
     * image169. A portrait image shows image916 when isLandScape is true, and imageFull otherwise.
     */
    fun show(isLandScape: Boolean = false) {
        if (isLandscapeImage) {
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = View.VISIBLE
        } else {
            if (isLandScape) {
                backgroundImage.visibility = View.GONE
                backgroundImage916.visibility = View.VISIBLE
                backgroundImage169.visibility = View.GONE
            } else {
                backgroundImage.visibility = View.VISIBLE
                backgroundImage916.visibility = View.GONE
                backgroundImage169.visibility = View.GONE
            }
        }
    }

    /**
     * Ignores the landscape flag and always shows only the full image.
     */
    fun showPipMode(){
        backgroundImage.visibility = View.VISIBLE
        backgroundImage916.visibility = View.GONE
        backgroundImage169.visibility = View.GONE
    }


}
