/*
 * Converts between dp and pixels with the context's display metrics and builds random alphanumeric
 * strings.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.TypedValue
import kotlin.random.Random

fun Int.toPx(context: Context): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this.toFloat(),
    context.resources.displayMetrics
)

fun Float.toPx(context: Context): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this,
    context.resources.displayMetrics
)

/**
 * Float division by density gives fractional results, e.g. 3 px at density 1.5 is 2.0 dp.
 */
fun Int.toDp(context: Context): Float = (this / context.getResources().getDisplayMetrics().density)

/**
 * The receiver is the length, and a zero or negative value yields an empty string because the
 * range is empty.
 */
fun Int.toRandomString(): String {
    val charset = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    return (0 until this)
        .map { charset[Random.nextInt(0, charset.size)] }
        .joinToString("")
}
