/*
 * Shows one web-hosted poster in one of three WebViews (full size, 9:16 or 16:9) inside a
 * ConstraintLayout, with an optional rounded-corner clip. setImage loads the URL into all three,
 * and setAspectRatio sizes the 9:16 or 16:9 one. Both record a landscape flag that show,
 * showCapturedImage and showPipMode read to choose which WebView is visible. showPipMode puts a
 * bitmap of the active WebView in an ImageView, then swaps the views back after a short delay.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.extension.getBitmapFromView
import kotlin.jvm.JvmOverloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebViewPosterImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    companion object {
        /**
         * Corner radius in pixels, used as both the x and y radius of the clip path in onDraw.
         */
        const val RADIUS = 25f
    }

    /**
     * Inflating with this as root attaches the layout's children to this view on first use of any
     * lazy child lookup below, since they all go through it.
     */
    private val view by lazy { View.inflate(context, R.layout.view_webview_poster_image_ixmerio, this) }
    private val backgroundImage by lazy { view.findViewById<WebView>(R.id.imageFull) }
    private val backgroundImage916 by lazy {
        view.findViewById<WebView>(R.id.image916)
    }
    private val backgroundImage169 by lazy {
        view.findViewById<WebView>(R.id.image169)
    }
    private val capturedImage by lazy { view.findViewById<ImageView>(R.id.imageCaptured) }
    /**
     * One of the setters must run before show or showPipMode, or those fall back to the
     * non-landscape branches.
     */
    private var isLandscapeImage = false
    var cornerRoundedEnabled = false

    override fun onDraw(canvas: Canvas?) {
        if (cornerRoundedEnabled) {
            canvas?.clipPath(Path().apply {
                addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), RADIUS, RADIUS, Path.Direction.CW)
            })
        }
        super.onDraw(canvas)
    }

    fun setImage(url: String, isLandscape: Boolean = false) {
        isLandscapeImage = isLandscape
        // All three WebViews get the same URL, so show and showPipMode only toggle visibility and
        // never reload.
        backgroundImage.loadUrl(url)
        backgroundImage916.loadUrl(url)
        backgroundImage169.loadUrl(url)
    }

    fun setAspectRatio(ratio: String, isLandscape: Boolean = false) {
        isLandscapeImage = isLandscape
        // ratio is a ConstraintLayout dimension ratio string such as "16:9"; assigning
        // layoutParams back applies it on the next layout pass.
        val webView = if (isLandscape) backgroundImage169 else backgroundImage916
        val lp = webView.layoutParams as LayoutParams
        lp.dimensionRatio = ratio
        webView.layoutParams = lp
    }

    fun show(is916: Boolean = false) {
        // The landscape flag wins over is916: with isLandscapeImage true, show(true) still shows
        // only the 16:9 WebView.
        if (isLandscapeImage) {
            backgroundImage.visibility = GONE
            backgroundImage916.visibility = GONE
            backgroundImage169.visibility = VISIBLE
        } else if (is916) {
            backgroundImage.visibility = GONE
            backgroundImage916.visibility = VISIBLE
            backgroundImage169.visibility = GONE
        } else {
            backgroundImage.visibility = VISIBLE
            backgroundImage916.visibility = GONE
            backgroundImage169.visibility = GONE
        }
    }

    private fun showCapturedImage() {
        // In portrait the full-size WebView is captured, not the 9:16 one, matching what
        // showPipMode makes visible after the delay.
        if (!isLandscapeImage) {
            capturedImage.setImageBitmap(backgroundImage.getBitmapFromView())
        } else {
            capturedImage.setImageBitmap(backgroundImage169.getBitmapFromView())
        }
        capturedImage.visibility = VISIBLE
    }

    fun showPipMode() {
        showCapturedImage()
        // Keep the captured snapshot on screen briefly while the layout switches, then hide it
        CoroutineScope(Dispatchers.Main).launch {
            delay(300L)
            // Both branches hide the 9:16 WebView and the snapshot, so after PiP only the
            // full-size or 16:9 WebView stays visible.
            if (isLandscapeImage) {
                backgroundImage.visibility = GONE
                backgroundImage916.visibility = GONE
                backgroundImage169.visibility = VISIBLE
                capturedImage.visibility = GONE
            } else {
                backgroundImage.visibility = VISIBLE
                backgroundImage916.visibility = GONE
                backgroundImage169.visibility = GONE
                capturedImage.visibility = GONE
            }
        }
    }

    // Touches are never dispatched to the poster's children
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
