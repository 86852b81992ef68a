/*
 * Renders drawables into bitmaps and builds a button drawable with a drop shadow.
 * applyButtonShadow rasterizes the drawable with toBitmap and turns that shape into a
 * shadow-colored silhouette. It blurs and offsets the silhouette as an alpha mask, then draws the
 * shadow and the button (optionally recolored) onto a canvas enlarged by the offset. The result is
 * wrapped in a BitmapDrawable that reports the original shape size. Every step allocates new
 * bitmaps, and the canvas paths draw a mutated copy of the source drawable with its color filter
 * and tint cleared, leaving the source as it was.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * Scaling the BitmapDrawable case needs both targets; if only one is given, the existing bitmap is
 * returned unchanged, while the canvas path below uses the given value and the intrinsic size for
 * the other.
 */
fun Drawable.toBitmap(targetWidth: Int? = null, targetHeight: Int? = null): Bitmap? {
    // BitmapDrawable인 경우 직접 bitmap 추출
    if (this is BitmapDrawable && this.bitmap != null) {
        val originalBitmap = this.bitmap
        // 목표 크기가 있으면 원본 bitmap을 스케일링
        return if (targetWidth != null && targetHeight != null && 
                   (originalBitmap.width != targetWidth || originalBitmap.height != targetHeight)) {
            // 목표 크기로 스케일링된 bitmap 생성
            toBitmapAtSize(targetWidth, targetHeight)
        } else {
            // This is the drawable's own bitmap instance, so drawing into it also changes the
            // drawable.
            originalBitmap
        }
    }
    
    // 그 외의 경우 Canvas를 사용하여 draw
    val drawable = (constantState?.newDrawable() ?: this).mutate()
    // A mutated copy is drawn, so clearing the filter and tint affects neither this drawable nor
    // others that share the same constant state.
    drawable.clearColorFilter()
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable.setTintList(null)
    }
    
    // 목표 크기가 있으면 목표 크기 사용, 없으면 intrinsicWidth/Height 사용
    val w = (targetWidth ?: drawable.intrinsicWidth).takeIf { it > 0 } ?: 24
    val h = (targetHeight ?: drawable.intrinsicHeight).takeIf { it > 0 } ?: 24

    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The bounds match the bitmap, so the drawable is stretched to fill it exactly.
    drawable.setBounds(0, 0, w, h)
    drawable.draw(canvas)

    return bitmap
}

/**
 * Drawable을 특정 크기로 렌더링하여 Bitmap 생성
 */
private fun Drawable.toBitmapAtSize(targetWidth: Int, targetHeight: Int): Bitmap {
    // Unlike toBitmap there is no size fallback, so a zero or negative target reaches
    // Bitmap.createBitmap, which rejects it with IllegalArgumentException.
    val drawable = (constantState?.newDrawable() ?: this).mutate()
    drawable.clearColorFilter()
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable.setTintList(null)
    }
    
    val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, targetWidth, targetHeight)
    drawable.draw(canvas)
    return bitmap
}

fun Drawable.applyButtonShadow(
    context: Context,
    shadowConfig: ShadowConfig,
    targetWidth: Int? = null,
    targetHeight: Int? = null
): Drawable {
    // A negative blur is clamped to 0, which skips the blur filter entirely.
    val shadowBlurRadius = shadowConfig.blur.coerceAtLeast(0f)
    val shadowOffsetX = shadowConfig.offsetX.toFloat()
    val shadowOffsetY = shadowConfig.offsetY.toFloat()
    
    // 목표 크기가 지정되면 해당 크기로 bitmap 생성
    val baseBitmap = if (targetWidth != null && targetHeight != null) {
        toBitmap(targetWidth, targetHeight)
    } else {
        toBitmap()
    }
    // If rasterizing yields no bitmap, the original drawable is returned without a shadow.
    baseBitmap ?: return this
    
    val shapeWidth = baseBitmap.width
    val shapeHeight = baseBitmap.height
    if (shapeWidth <= 0 || shapeHeight <= 0) return this
    
    // 그림자와 버튼을 통합하여 처리
    val shadowColorBitmap = createShadowColorBitmap(baseBitmap, shadowConfig.color)
    val blurredShadow = createBlurredShadowBitmap(
        shadowColorBitmap, shapeWidth, shapeHeight, 
        shadowBlurRadius, shadowConfig.blurStyle, 
        shadowOffsetX, shadowOffsetY, shadowConfig.color
    )
    val finalBitmap = createFinalBitmap(
        blurredShadow, baseBitmap, shadowConfig.buttonColor,
        shapeWidth, shapeHeight, shadowOffsetX.toFloat(), shadowOffsetY.toFloat()
    )
    
    // The drawable reports the shape size rather than the larger shadowed bitmap's size.
    return createCustomDrawable(context, finalBitmap, shapeWidth, shapeHeight)
}


private fun createShadowColorBitmap(baseBitmap: Bitmap, shadowColor: Int): Bitmap {
    val shadowColorBitmap = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, Bitmap.Config.ARGB_8888)
    val shadowCanvas = Canvas(shadowColorBitmap)
    val shadowPaint = Paint().apply {
        isAntiAlias = true
        // SRC_IN keeps the source alpha and replaces the color, so transparent parts of the button
        // stay transparent in the silhouette.
        colorFilter = PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_IN)
    }
    shadowCanvas.drawBitmap(baseBitmap, 0f, 0f, shadowPaint)
    return shadowColorBitmap
}


private fun createBlurredShadowBitmap(
    shadowColorBitmap: Bitmap,
    width: Int,
    height: Int,
    blurRadius: Float,
    blurStyle: BlurMaskFilter.Blur,
    offsetX: Float,
    offsetY: Float,
    shadowColor: Int
): Bitmap {
    // The mask is only the shape's size; the offset is applied later, when the final bitmap is
    // composed.
    val maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
    val maskCanvas = Canvas(maskBitmap)
    val maskPaint = Paint().apply {
        isAntiAlias = true
        // BlurMaskFilter needs a positive radius, so a radius of 0 draws the mask unblurred.
        if (blurRadius > 0f) {
            maskFilter = BlurMaskFilter(blurRadius, blurStyle)
        }
    }
    
    // ALPHA_8 비트맵으로 변환
    val shadowMask = Bitmap.createBitmap(shadowColorBitmap.width, shadowColorBitmap.height, Bitmap.Config.ALPHA_8)
    val shadowMaskCanvas = Canvas(shadowMask)
    // Drawing ARGB pixels into an ALPHA_8 bitmap keeps only their alpha.
    shadowMaskCanvas.drawBitmap(shadowColorBitmap, 0f, 0f, null)
    
    // 그림자를 마스크에 그리기
    maskCanvas.drawBitmap(shadowMask, 0f, 0f, maskPaint)
    
    // 최종 색상 적용
    val finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val finalCanvas = Canvas(finalBitmap)
    val finalPaint = Paint().apply {
        isAntiAlias = true
        // An ALPHA_8 bitmap is drawn using the paint's color, and the SRC_IN filter turns it into
        // shadowColor at the mask's alpha.
        colorFilter = PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_IN)
    }
    // Mask를 최종 Canvas에 그리면서 색상 적용
    finalCanvas.drawBitmap(maskBitmap, 0f, 0f, finalPaint)
    
    return finalBitmap
}


private fun createFinalBitmap(
    shadowBitmap: Bitmap,
    buttonBitmap: Bitmap,
    buttonColor: Int?,
    width: Int,
    height: Int,
    shadowOffsetX: Float,
    shadowOffsetY: Float
): Bitmap {
    // Offsets are truncated toward zero, e.g. offsetX 4.7 and offsetY -3 give left 4, right 0, top
    // 0 and bottom 3, so the canvas becomes width+4 by height+3.
    val leftOverflow = shadowOffsetX.coerceAtLeast(0f).toInt()
    val topOverflow = shadowOffsetY.coerceAtLeast(0f).toInt()
    val rightOverflow = (-shadowOffsetX).coerceAtLeast(0f).toInt()
    val bottomOverflow = (-shadowOffsetY).coerceAtLeast(0f).toInt()
    
    val finalWidth = width + leftOverflow + rightOverflow
    val finalHeight = height + topOverflow + bottomOverflow
    
    val finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
    val finalCanvas = Canvas(finalBitmap)
    
    // The button sits at (rightOverflow, bottomOverflow), and the shadow is shifted from there by
    // the offset. With offsetX -5, the button is drawn at x=5 and the shadow at x=0; with offsetX
    // 4, the button is at 0 and the shadow at 4.
    val offsetShiftX = rightOverflow.toFloat()
    val offsetShiftY = bottomOverflow.toFloat()
    
    finalCanvas.drawBitmap(shadowBitmap, offsetShiftX + shadowOffsetX, offsetShiftY + shadowOffsetY, null)
    
    // A null buttonColor draws the original pixels; otherwise the button shape is recolored with
    // SRC_IN.
    val buttonToDraw = buttonColor?.let { color ->
        val coloredBitmap = Bitmap.createBitmap(buttonBitmap.width, buttonBitmap.height, Bitmap.Config.ARGB_8888)
        val coloredCanvas = Canvas(coloredBitmap)
        val colorPaint = Paint().apply {
            isAntiAlias = true
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
        coloredCanvas.drawBitmap(buttonBitmap, 0f, 0f, colorPaint)
        coloredBitmap
    } ?: buttonBitmap
    
    // The button is drawn after the shadow so it stays on top.
    finalCanvas.drawBitmap(buttonToDraw, offsetShiftX, offsetShiftY, null)
    
    return finalBitmap
}


private fun createCustomDrawable(context: Context, bitmap: Bitmap, width: Int, height: Int): Drawable {
    return object : BitmapDrawable(context.resources, bitmap) {
        override fun getIntrinsicWidth(): Int { return width }
        override fun getIntrinsicHeight(): Int { return height }
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            super.setBounds(left, top, right, bottom)
        }
    }.apply {
        // The target density makes the bitmap scale for this screen's density.
        setTargetDensity(context.resources.displayMetrics.densityDpi)
    }
}
