/*
 * A layout that holds three ImageViews from one inflated layout: a full view, a 9:16 view and a
 * 16:9 view. setImage loads the same bitmap into all three and records whether it is landscape.
 * setAspectRatio retunes the constraint ratio of one framed view. show or showPipMode then makes
 * exactly one of the three visible.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R

class PosterImageView  @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Inflation is deferred until the first image view is accessed, and this layout is passed as
     * the root so the inflated children attach to it.
     */
    private val view by lazy { inflate(context, R.layout.view_poster_image_ixmerio, this) }
    private val backgroundImage by lazy { view.findViewById<ImageView>(R.id.imageFull) }
    private val backgroundImage916 by lazy { view.findViewById<ImageView>(R.id.image916) }
    private val backgroundImage169 by lazy { view.findViewById<ImageView>(R.id.image169) }

    private var isLandscapeImage : Boolean = false
    /**
     * Loading every view up front lets show switch views later without reloading the bitmap.
     */
    fun setImage(bitmap: Bitmap, isLandscapeImage : Boolean = false){
        this.isLandscapeImage = isLandscapeImage
        backgroundImage.setImageBitmap(bitmap)

        backgroundImage916.setImageBitmap(bitmap)
        backgroundImage169.setImageBitmap(bitmap)
    }
    /**
     * ratio is a ConstraintLayout dimensionRatio string such as "9:16"; when is169 is false, the
     * 9:16 view is the one edited.
     */
    fun setAspectRatio(ratio : String, is169 : Boolean = false){
        var params = if (is169){
            backgroundImage169.layoutParams as LayoutParams
        }else{
            backgroundImage916.layoutParams as LayoutParams
        }
        params.dimensionRatio = ratio
    }

    /**
     * The landscape flag from the last setImage overrides is916, so setImage(bmp, true) followed
     * by show(true) shows the 16:9 view.
     */
    fun show(is916 : Boolean = false) {
        if(isLandscapeImage){
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = View.VISIBLE
        }else if (is916){
            backgroundImage.visibility = View.GONE
            backgroundImage916.visibility = View.VISIBLE
            backgroundImage169.visibility = View.GONE
        }else{
            backgroundImage.visibility = View.VISIBLE
            backgroundImage916.visibility = View.GONE
            backgroundImage169.visibility = View.GONE
        }
    }

    /**
     * Ignores the landscape flag and always shows the full view.
     */
    fun showPipMode() {
        backgroundImage.visibility = View.VISIBLE
        backgroundImage916.visibility = View.GONE
        backgroundImage169.visibility = View.GONE
    }

}
