package cloud.ixmerio.sdk.common.extension

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The corner an overlay is placed in; TOP_LEFT when the layout gives none.
 */
internal fun IxmeRioLayout?.getSafeAlignment(): IxmeRioAlignment = this?.alignment ?: IxmeRioAlignment.TOP_LEFT

/**
 * The overlay's distance from its corner; none when the layout gives none.
 */
internal fun IxmeRioLayout?.getSafePadding(): IxmeRioPadding = this?.padding ?: IxmeRioPadding(0, 0)

/**
 * Sizes the badge to [width] x [height] dp and puts it in the [alignment] corner of its parent,
 * [padding] dp (horizontal, vertical) away from the edges.
 */
internal fun ImageView.configureBadgeView(
    width: Int,
    height: Int,
    alignment: IxmeRioAlignment,
    padding: IxmeRioPadding
) {
    layoutParams?.let { params ->
        params.width = width.toPx(context).toInt()
        params.height = height.toPx(context).toInt()
        layoutParams = params
    }
    alignInParent(alignment, padding)
}

/**
 * Fills the text box: its text, font size (sp) and colour, a background of [backgroundColor] with
 * corners of [borderRadius] dp, inner padding of [paddingX] and [paddingY] dp, and its place in
 * the [alignment] corner [padding] dp from the edges. An inactive box is left as it is; the caller
 * hides it. A font size of 0 keeps the view's own size.
 */
internal fun TextView.configureTextBoxView(
    isActive: Boolean,
    text: String?,
    fontSize: Float,
    fontColor: Int,
    backgroundColor: Int,
    borderRadius: Int,
    paddingX: Int,
    paddingY: Int,
    alignment: IxmeRioAlignment,
    padding: IxmeRioPadding
) {
    if (!isActive) return
    this.text = text
    if (fontSize > 0f) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
    }
    setTextColor(fontColor)
    background = GradientDrawable().apply {
        setColor(backgroundColor)
        cornerRadius = borderRadius.toPx(context)
    }
    val horizontal = paddingX.toPx(context).toInt()
    val vertical = paddingY.toPx(context).toInt()
    setPadding(horizontal, vertical, horizontal, vertical)
    alignInParent(alignment, padding)
}

/**
 * Lays the view out again after its overlays changed.
 */
internal fun View.refreshLayout() {
    requestLayout()
    invalidate()
}

/**
 * Constrains a view of a ConstraintLayout to one corner of its parent with dp margins; other
 * parents keep their own placement.
 */
private fun View.alignInParent(alignment: IxmeRioAlignment, padding: IxmeRioPadding) {
    val params = layoutParams as? ConstraintLayout.LayoutParams ?: return
    params.topToTop = ConstraintLayout.LayoutParams.UNSET
    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
    params.startToStart = ConstraintLayout.LayoutParams.UNSET
    params.endToEnd = ConstraintLayout.LayoutParams.UNSET
    when (alignment) {
        IxmeRioAlignment.TOP_LEFT -> {
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        }
        IxmeRioAlignment.TOP_RIGHT -> {
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
        IxmeRioAlignment.BOTTOM_LEFT -> {
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        }
        IxmeRioAlignment.BOTTOM_RIGHT -> {
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        }
    }
    val horizontal = padding.horizontal.toPx(context).toInt()
    val vertical = padding.vertical.toPx(context).toInt()
    params.setMargins(horizontal, vertical, horizontal, vertical)
    params.marginStart = horizontal
    params.marginEnd = horizontal
    layoutParams = params
}
