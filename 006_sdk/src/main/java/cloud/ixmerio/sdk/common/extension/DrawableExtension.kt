/*
 * Draws a drop shadow behind a Drawable and returns the result as a new BitmapDrawable.
 * applyButtonShadow runs the steps in order: it draws the drawable to a bitmap, fills a copy of
 * that shape with the shadow color, blurs it onto a larger canvas, paints the button over it, and
 * wraps the result. The blur step and the final paint step each work out the same top and left
 * margins, so the two must stay in step or the button will not sit over its shadow.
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
import kotlin.math.max

/**
 * Drawable을 Bitmap으로 변환하는 확장 함수
 * @param targetWidth 목표 너비 (null이면 고유 너비 사용)
 * @param targetHeight 목표 높이 (null이면 고유 높이 사용)
 * @return 변환된 Bitmap
 */
fun Drawable.toBitmap(
    targetWidth: Int? = null,
    targetHeight: Int? = null
): Bitmap? {
    // A BitmapDrawable's own bitmap is returned without redrawing, unless both target sizes are
    // given and differ from it.
    if (this is BitmapDrawable && bitmap != null) {
        val bitmap = bitmap

        // One target size on its own is ignored on this path, while the generic path below lets
        // each size fall back separately.
        if(targetWidth != null && targetHeight != null && (bitmap.width != targetWidth || bitmap.height != targetHeight)) {
            return toBitmapAtSize(targetWidth,targetHeight)
        } else {
            return bitmap
        }
    }

    // A new drawable from constantState is mutated, so clearing its filter and tint leaves the
    // caller's drawable untouched; without a constantState, this drawable itself is mutated.
    val drawable = (constantState?.newDrawable() ?: this).mutate().apply {
        clearColorFilter()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tintList = null
        }
    }
    val width = targetWidth ?: drawable.intrinsicWidth
    val height = targetHeight ?: drawable.intrinsicHeight

    // Drawables with no intrinsic size (which report -1) or a zero size are drawn at 24 px.
    val safeWidth = if (width > 0) width else 24
    val safeHeight = if (height > 0) height else 24

    val bitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, safeWidth, safeHeight)
    drawable.draw(canvas)

    return bitmap
}
/**
 * Unlike toBitmap, there is no 24 px fallback here, so target sizes that are not positive go
 * straight to Bitmap.createBitmap, which rejects them.
 */
private fun Drawable.toBitmapAtSize(width: Int, height: Int): Bitmap {
    val drawable = (constantState?.newDrawable() ?: this).mutate().apply {
        clearColorFilter()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tintList = null
        }
    }
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, width, height)
    drawable.draw(canvas)

    return bitmap
}
/**
 * Drawable에 그림자를 적용하는 확장 함수
 * @param context Context
 * @param shadowConfig 그림자 설정 정보
 * @return 그림자가 적용된 Drawable
 */
fun Drawable.applyButtonShadow(context: Context, shadowConfig: ShadowConfig,targetWidth: Int? = null,
                               targetHeight: Int? = null): Drawable {
    // A negative blur is clamped to 0, which adds no padding and no blur mask.
    val blurRadius = shadowConfig.blur.coerceAtLeast(0f)
    val shadowOffsetX = shadowConfig.offsetX
    val shadowOffsetY = shadowConfig.offsetY

    // Drawable을 Bitmap으로 변환
    val buttonBitmap = when {
        // If only one target size is given, both are ignored.
        targetWidth == null || targetHeight == null -> this.toBitmap()
        else -> toBitmap(targetWidth,targetHeight)
    } ?: return this

    val bitmapWidth = buttonBitmap.width
    val bitmapHeight = buttonBitmap.height

    if (bitmapWidth <= 0 || bitmapHeight <= 0) return this

    val colorBitmap = createShadowColorBitmap(buttonBitmap, shadowConfig.color)

    // Example: a 100x40 bitmap with offsetX 4, offsetY -3 and blur 5 gives 100+4+0+10 = 114 wide
    // and 40+0+3+10 = 53 high.
    val finalWidth = bitmapWidth + max(shadowOffsetX, 0f).toInt()	+ max(-shadowOffsetX, 0f).toInt()	+	(blurRadius * 2).toInt()
    val finalHeight = bitmapHeight + max(shadowOffsetY, 0f).toInt() + max(-shadowOffsetY, 0f).toInt()	+	(blurRadius * 2).toInt()

    val blurredShadowBitmap = createBlurredShadowBitmap(colorBitmap, finalWidth, finalHeight, blurRadius, shadowConfig.blurStyle, shadowOffsetX, shadowOffsetY, shadowConfig.color)


    val finalBitmap = createFinalBitmap(blurredShadowBitmap, buttonBitmap, shadowConfig.buttonColor, blurRadius, shadowOffsetX, shadowOffsetY)


    return createCustomDrawable(context, finalBitmap)
}

/**
 * SRC_IN with a solid color keeps the button's alpha but replaces every pixel's color, which gives
 * a flat silhouette of the shape.
 */
private fun createShadowColorBitmap(
    buttonBitmap: Bitmap,
    colorInt: Int,
): Bitmap {
    val colorBitmap = Bitmap.createBitmap(
        buttonBitmap.width, buttonBitmap.height, Bitmap.Config.ARGB_8888
    )
    val colorCanvas = Canvas(colorBitmap)

    val colorPaint = Paint().apply {
        isAntiAlias = true
        colorFilter = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
    }

    colorCanvas.drawBitmap(buttonBitmap, 0f, 0f, colorPaint)

    return colorBitmap
}
private fun createBlurredShadowBitmap(
    colorBitmap: Bitmap,
    finalWidth: Int,
    finalHeight: Int,
    blurRadius: Float,
    blurStyle: BlurMaskFilter.Blur,
    shadowOffsetX: Float,
    shadowOffsetY: Float,
    blurColor: Int
): Bitmap {
    // The margin is half of the blur padding that applyButtonShadow adds, truncated to whole
    // pixels. For example, blur 5.7 gives padding 11 and a margin of 5, so the blur has room on
    // both sides.
    val rawPadding = (blurRadius * 2).toInt()
    val safePadding = (rawPadding / 2) // 1px 단위 정수 보장

    // With offsetY -3 and a margin of 5, extraTop is 8, so the shadow is drawn at y 5 and the
    // button at y 8, which puts the shadow 3 px above the button.
    val extraTop = safePadding + max(-shadowOffsetY, 0f).toInt() // 음수 오프셋만큼 여백 추가
    val extraLeft = safePadding + max(-shadowOffsetX, 0f).toInt()

    // Only coverage is needed for the blur, so the mask canvas stores alpha alone; color is
    // applied again further down.
    val blurredBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ALPHA_8)
    val blurredCanvas = Canvas(blurredBitmap)

    val blurPaint = Paint().apply {
        isAntiAlias = true
        // With radius 0 no mask filter is set, so the shadow is the sharp silhouette.
        if (blurRadius > 0f) {
            maskFilter = BlurMaskFilter(blurRadius, blurStyle)
        }
    }

    // Copying to ALPHA_8 drops the color and keeps only the alpha the blur works on.
    val alpha8Bitmap = Bitmap.createBitmap(
        colorBitmap.width,
        colorBitmap.height,
        Bitmap.Config.ALPHA_8
    )
    val alpha8Canvas = Canvas(alpha8Bitmap)
    alpha8Canvas.drawBitmap(colorBitmap, 0f, 0f, null)

    blurredCanvas.drawBitmap(
        alpha8Bitmap,
        extraLeft + shadowOffsetX,
        extraTop + shadowOffsetY,
        blurPaint
    )

    val coloredBitmap = Bitmap.createBitmap(
        finalWidth,
        finalHeight,
        Bitmap.Config.ARGB_8888
    )

    val coloredCanvas = Canvas(coloredBitmap)


    val colorPaint = Paint().apply {
        isAntiAlias = true
        colorFilter = PorterDuffColorFilter(blurColor, PorterDuff.Mode.SRC_IN)
    }

    // The blurred alpha is filled with blurColor through SRC_IN to give the colored shadow.
    coloredCanvas.drawBitmap(blurredBitmap, 0f, 0f, colorPaint)

    return coloredBitmap
}

private fun createFinalBitmap(
    blurredColorBitmap: Bitmap,
    buttonBitmap: Bitmap,
    buttonColor: Int?,
    blurRadius: Float,
    shadowOffsetX: Float,
    shadowOffsetY: Float
): Bitmap {
    // The result takes the padded size of the shadow bitmap.
    val finalBitmap = Bitmap.createBitmap(
        blurredColorBitmap.width, blurredColorBitmap.height, Bitmap.Config.ARGB_8888
    )


    val canvas = Canvas(finalBitmap)

    canvas.drawBitmap(blurredColorBitmap, 0f, 0f, null)
    // These margins repeat the math in createBlurredShadowBitmap, but as floats without truncating
    // the offsets.
    val rawPadding = (blurRadius * 2).toInt()
    val safePadding = (rawPadding / 2).toFloat()

    val extraTop = safePadding + max(-shadowOffsetY, 0f)
    val extraLeft = safePadding + max(-shadowOffsetX, 0f)

    val customColor = buttonColor

    // When buttonColor is null, the button keeps its original pixels; otherwise its shape is
    // filled with that color.
    val coloredButtonBitmap = customColor?.let {
        val bitmap = Bitmap.createBitmap(
            buttonBitmap.width, buttonBitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        val buttonPaint = Paint().apply {
            isAntiAlias = true
            colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawBitmap(buttonBitmap, 0f, 0f, buttonPaint)
        bitmap
    } ?: buttonBitmap

    canvas.drawBitmap(
        coloredButtonBitmap, extraLeft , extraTop , null
    )
    return finalBitmap
}


/**
 * 커스텀 Drawable을 생성하는 함수
 * @param context Context
 * @param finalBitmap 최종 Bitmap
 * @return 커스텀 Drawable
 */
private fun createCustomDrawable(context: Context, finalBitmap: Bitmap): Drawable {
    // The intrinsic size is the bitmap's pixel size, so layouts get the padded width and height as
    // they are.
    val customDrawable = object : BitmapDrawable(context.resources, finalBitmap) {
        override fun getIntrinsicWidth() = finalBitmap.width
        override fun getIntrinsicHeight() = finalBitmap.height
    }
    customDrawable.setTargetDensity(context.resources.displayMetrics.densityDpi)

    return customDrawable
}
