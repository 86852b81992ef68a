/*
 * Shows one poster image in three WebViews (full, 16:9 and 9:16) plus an ImageView snapshot, and
 * switches which of them is visible. setImage cancels any earlier load, then gets or reuses a
 * local HTML file on the IO dispatcher. Each WebView then loads that file with the image path
 * carried in a "src" query parameter, and falls back to the remote URL when a main-frame load
 * fails. The isLandscapeImage flag, written by setImage and setAspectRatio, decides what show and
 * showPipMode reveal. destroy tears down all three WebViews.
 */
package cloud.ixmerio.sdk.ui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.extension.getBitmapFromView
import cloud.ixmerio.sdk.network.IxmeRioNetworkDownloaderServiceImpl

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.jvm.JvmOverloads

class IxmeRioWebViewPosterImageView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Inflating attaches the layout to this view the first time any child property is read, so
     * every findViewById below depends on it.
     */
    private val view by lazy {
        inflate(context, R.layout.view_player_webview_poster_image_ixmerio, this)
    }

    internal val backgroundImage by lazy { view.findViewById<WebView>(R.id.imageFull) }
    internal val backgroundImage916 by lazy { view.findViewById<WebView>(R.id.image916) }
    internal val backgroundImage169 by lazy { view.findViewById<WebView>(R.id.image169) }
    private val capturedImage by lazy { view.findViewById<ImageView>(R.id.imageCaptured) }

    private var isLandscapeImage = false
    private var imageJob: Job? = null

    private fun extractImagePath(url: String): String? {
        val uri = Uri.parse(url)
        return uri.getQueryParameter("src")
    }

    internal suspend fun setBackgroundImage(webView: WebView, cachedFile: File?, originalUrl: String) {
        coroutineScope {
            // Without a src parameter nothing is loaded, not even originalUrl.
            val newImageUrl = extractImagePath(originalUrl) ?: return@coroutineScope
            // File.toURI gives a "file:" URI; with src "a.png" the result looks like
            // "file:/.../background_image.html?src=a.png".
            val cachedUrl = cachedFile?.let { file ->
                android.net.Uri.parse(file.toURI().toString())
                    .buildUpon()
                    .appendQueryParameter("src", newImageUrl)
                    .build()
                    .toString()
            }
            val currentImageUrl = webView.url?.let { extractImagePath(it) }
            // Only the src values are compared, so a view already showing a.png from the remote
            // page is not reloaded from the cached file.
            if (currentImageUrl == extractImagePath(originalUrl)) return@coroutineScope

            webView.webViewClient = object : IxmeRioWebViewClient() {
                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    // The URL check keeps a failing originalUrl from being retried endlessly, and
                    // the parent check skips views that are already detached.
                    if (view?.parent != null && request?.isForMainFrame == true &&
                        request.url?.toString() != originalUrl
                    ) {
                        view.loadUrl(originalUrl)
                    }
                }
            }

            // delay is cancellable, so cancelling imageJob during these 300 ms stops this load.
            delay(300)
            if (webView.parent != null) {
                webView.loadUrl(cachedUrl ?: originalUrl)
            }
        }
    }

    /**
     * The file name is fixed, so once background_image.html exists it is returned for any url
     * without downloading. Otherwise the url without its query is downloaded into it. Any
     * exception yields null, which makes setBackgroundImage use the remote URL.
     */
    internal suspend fun getOrCreateCachedHtmlFile(url: String): File? {
        return try {
            val fileName = "background_image.html"
            val file = File(IxmeRioCommon.getFileDirectory(context), fileName)
            if (file.exists()) {
                file
            } else {
                val networkDownloader = IxmeRioNetworkDownloaderServiceImpl()
                val uri = Uri.parse(url)
                val originalUrl = uri.buildUpon().clearQuery().build().toString()
                networkDownloader.download(originalUrl, file)
            }
        } catch (e: Exception) {
            null
        }
    }


    private fun showCapturedImage() {
        // The portrait snapshot comes from the full view, not the 9:16 one.
        if (!isLandscapeImage) {
            capturedImage.setImageBitmap(
                backgroundImage.getBitmapFromView()
            )
        } else {
            capturedImage.setImageBitmap(
                backgroundImage169.getBitmapFromView()
            )
        }

        capturedImage.isVisible = true
    }

    private fun safeDestroy(webView: WebView) {
        // The try keeps one failing WebView from stopping the destroy loop over the others.
        try {
            webView.stopLoading()
            if (webView.parent != null) {
                webView.loadUrl("about:blank")
            }
            webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setImage(url: String, isLandscape: Boolean = false) {
        // Cancelling the previous job also cancels its three child loads, so an older image cannot
        // land after a newer one.
        imageJob?.cancel()
        // When the context is not a LifecycleOwner, imageJob becomes null and nothing loads.
        // Otherwise the job ends with that lifecycle.
        val lifecycleOwner = context as? androidx.lifecycle.LifecycleOwner
        imageJob = lifecycleOwner?.lifecycleScope?.launch {
            isLandscapeImage = isLandscape
            val cachedFile = withContext(Dispatchers.IO) { getOrCreateCachedHtmlFile(url) }
            // All three views get the same image in parallel, so switching views in show()
            // needs no reload. Without a cached file they load the original URL.
            launch { setBackgroundImage(backgroundImage, cachedFile, url) }
            launch { setBackgroundImage(backgroundImage169, cachedFile, url) }
            launch { setBackgroundImage(backgroundImage916, cachedFile, url) }
        }
    }

    /**
     * ratio uses ConstraintLayout's dimensionRatio format, such as "16:9". This call also
     * overwrites isLandscapeImage.
     */
    fun setAspectRatio(ratio: String, isLandscape: Boolean = false) {
        isLandscapeImage = isLandscape
        if(isLandscape){
            (backgroundImage169.layoutParams as LayoutParams).dimensionRatio = ratio
            backgroundImage169.requestLayout()
        }else{
            (backgroundImage916.layoutParams as LayoutParams).dimensionRatio = ratio
            backgroundImage916.requestLayout()
        }
    }


    /**
     * is916 only matters for portrait images; landscape images always show the 16:9 view.
     */
    fun show(is916: Boolean = false) {
        if(isLandscapeImage){
            backgroundImage.isGone = true
            backgroundImage916.isGone = true
            backgroundImage169.isVisible = true
        }else{
            if (is916) {
                backgroundImage.isGone = true
                backgroundImage916.isVisible = true
                backgroundImage169.isGone = true
            } else {
                backgroundImage.isVisible = true
                backgroundImage916.isGone = true
                backgroundImage169.isGone = true
            }
        }
    }

    fun showPipMode() {
        showCapturedImage()

        // In portrait the full view is shown even if show(true) had selected 9:16.
        if (isLandscapeImage) {
            backgroundImage.isGone = true
            backgroundImage916.isGone = true
            backgroundImage169.isVisible = true
            capturedImage.isGone = true
        } else {
            backgroundImage.isVisible = true
            backgroundImage916.isGone = true
            backgroundImage169.isGone = true
            capturedImage.isGone = true
        }
    }

    // Touch Event를 하단 View로 전달
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false without calling super means the child views never receive touches
        // either.
        return false
    }

    /**
     * Each WebView is stopped, blanked if attached, then destroyed.
     */
    fun destroy() {
        listOf(backgroundImage, backgroundImage916, backgroundImage169).forEach { webView ->
            safeDestroy(webView)
        }
    }
}
