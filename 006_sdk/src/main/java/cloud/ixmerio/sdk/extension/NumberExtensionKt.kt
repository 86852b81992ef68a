/*
 * Converts dp to pixels using the display metrics; for example, 16 at density 2.0 gives 32f.
 */
package cloud.ixmerio.sdk.extension

import android.content.Context
import android.util.TypedValue

internal fun Int.dpToPx(context: Context): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        context.resources.displayMetrics
    )
}
