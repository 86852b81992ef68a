/*
 * Extension functions that load a badge image from a URL into an ImageView through Coil's shared
 * image loader and report whether it succeeded. The badge entry points derive an ImageType from
 * the URL and pick a loader. Raster formats load without an SVG decoder and with crossfade off.
 * SVG and UNKNOWN load with an SVG decoder and with crossfade on. Callback variants report through
 * onResult; suspend variants wrap the same request in suspendCancellableCoroutine and return the
 * Boolean.
 */
package cloud.ixmerio.sdk.extension

import android.view.View
import android.widget.ImageView
import cloud.ixmerio.sdk.common.extension.ImageType
import cloud.ixmerio.sdk.common.extension.configureLoadedImage
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.getImageType
import coil.Coil
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Returns false and logs both dimensions when either one is zero or negative; for example,
 * width=120 and height=0 logs and gives false.
 */
private fun isValidImageSize(width: Int, height: Int, context: String): Boolean {
    return if (width <= 0 || height <= 0) {
        errorIxmeRioLog("Invalid image size for $context: width=$width, height=$height. Skipping image load.")
        false
    } else {
        true
    }
}

/**
 * Looks up the Coil class by name, so a missing dependency surfaces as an IllegalStateException
 * with setup instructions; any Throwable from the lookup is converted to that exception.
 */
private fun requireCoil() {
    try {
        Class.forName("coil.Coil")
    } catch (t: Throwable) {
        throw IllegalStateException(
            "Coil is required by IxmeRio SDK. Add io.coil-kt:coil and io.coil-kt:coil-svg to your app when consuming local AAR."
        )
    }
}

/**
 * UNKNOWN goes to the SVG path, so a URL whose type can't be recognised still gets an SVG decoder.
 * The else branch does nothing, so onResult is never called there.
 */
fun ImageView.loadBadgeImage(imageUrl: String, width: Int, height: Int, onResult: (Boolean) -> Unit = {}) {
    when (imageUrl.getImageType()) {
        ImageType.PNG, ImageType.JPEG, ImageType.WEBP -> {
            loadImageWithoutSvgDecoder(imageUrl, width, height, onResult)
        }

        ImageType.SVG, ImageType.UNKNOWN -> {
            loadImageWithSvgDecoder(imageUrl, width, height, onResult)
        }

        else -> {}
    }
}

/**
 * This when has no else, so it compiles as an expression only because these five cases cover every
 * ImageType; adding a type requires a branch here.
 */
suspend fun ImageView.loadBadgeImageSuspend(imageUrl: String, width: Int, height: Int): Boolean {
    return when (imageUrl.getImageType()) {
        ImageType.PNG, ImageType.JPEG, ImageType.WEBP -> {
            loadImageWithoutSvgDecoderSuspend(imageUrl, width, height)
        }

        ImageType.SVG, ImageType.UNKNOWN -> {
            loadImageWithSvgDecoderSuspend(imageUrl, width, height)
        }
    }
}

/**
 * Non-positive sizes are rejected before Coil is touched; for example, width 0 and height 48 calls
 * onResult(false) and leaves the view unchanged. If Coil is absent, requireCoil throws to the
 * caller instead of reporting through onResult.
 */
fun ImageView.loadImageWithSvgDecoder(imageUrl: String, width: Int, height: Int, onResult: (Boolean) -> Unit = {}) {
    if (width <= 0 || height <= 0) {
        onResult(false)
        return
    }
    requireCoil()
    val imgLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(imageUrl)
        .target(this)
        .apply {
            size(width, height)
            decoderFactory(SvgDecoder.Factory())
            crossfade(true)
            // onStart and onCancel are empty, so a cancelled request never calls onResult.
            listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}

                override fun onCancel(request: ImageRequest) {}

                // On failure this SVG path leaves the view's visibility unchanged, unlike the
                // raster path.
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    errorIxmeRioLog(result.throwable.localizedMessage)
                    onResult(false)
                }

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    configureLoadedImage(this@loadImageWithSvgDecoder)
                    onResult(true)
                }
            })
        }
        .build()
    imgLoader.enqueue(request)
}

/**
 * Uses the same size guard and Coil check as the SVG loader, but adds no SVG decoder and turns
 * crossfade off.
 */
fun ImageView.loadImageWithoutSvgDecoder(imageUrl: String, width: Int, height: Int, onResult: (Boolean) -> Unit = {}) {
    if (width <= 0 || height <= 0) {
        onResult(false)
        return
    }
    requireCoil()
    val imgLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(imageUrl)
        .target(this)
        .apply {
            size(width, height)
            crossfade(false)
            listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {}

                override fun onCancel(request: ImageRequest) {}

                // Setting GONE drops the failed badge out of layout before the caller hears false.
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    errorIxmeRioLog(result.throwable.localizedMessage)
                    this@loadImageWithoutSvgDecoder.visibility = View.GONE
                    onResult(false)
                }

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    configureLoadedImage(this@loadImageWithoutSvgDecoder)
                    onResult(true)
                }
            })
        }
        .build()
    imgLoader.enqueue(request)
}

/**
 * Suspends until a listener branch resumes the continuation and returns true only on success.
 * Unlike the callback variant, onCancel resumes with false here, so the caller is not left
 * suspended when Coil cancels the request.
 */
suspend fun ImageView.loadImageWithSvgDecoderSuspend(imageUrl: String, width: Int, height: Int): Boolean =
    suspendCancellableCoroutine { continuation ->
        if (width <= 0 || height <= 0) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        try {
            requireCoil()
        } catch (t: Throwable) {
            this@loadImageWithSvgDecoderSuspend.visibility = View.GONE
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        val imgLoader = Coil.imageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .target(this@loadImageWithSvgDecoderSuspend)
            .apply {
                size(width, height)
                decoderFactory(SvgDecoder.Factory())
                crossfade(true)
                listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}

                    override fun onCancel(request: ImageRequest) {
                        continuation.resume(false)
                    }

                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        errorIxmeRioLog(result.throwable.localizedMessage)
                        continuation.resume(false)
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        configureLoadedImage(this@loadImageWithSvgDecoderSuspend)
                        continuation.resume(true)
                    }
                })
            }
            .build()
        imgLoader.enqueue(request)
    }

/**
 * Mirrors loadImageWithoutSvgDecoder as a suspend function. It returns false for bad sizes, for a
 * missing Coil, and for cancellation. It hides the view on a load error as well.
 */
suspend fun ImageView.loadImageWithoutSvgDecoderSuspend(imageUrl: String, width: Int, height: Int): Boolean =
    suspendCancellableCoroutine { continuation ->
        if (width <= 0 || height <= 0) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        try {
            requireCoil()
        } catch (t: Throwable) {
            this@loadImageWithoutSvgDecoderSuspend.visibility = View.GONE
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        val imgLoader = Coil.imageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .target(this@loadImageWithoutSvgDecoderSuspend)
            .apply {
                size(width, height)
                crossfade(false)
                listener(object : ImageRequest.Listener {
                    override fun onStart(request: ImageRequest) {}

                    override fun onCancel(request: ImageRequest) {
                        continuation.resume(false)
                    }

                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        errorIxmeRioLog(result.throwable.localizedMessage)
                        // Hiding the view comes before resuming, so the view is already GONE when
                        // the caller receives false.
                        this@loadImageWithoutSvgDecoderSuspend.visibility = View.GONE
                        continuation.resume(false)
                    }

                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        configureLoadedImage(this@loadImageWithoutSvgDecoderSuspend)
                        continuation.resume(true)
                    }
                })
            }
            .build()
        imgLoader.enqueue(request)
    }
