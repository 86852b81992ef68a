/*
 * Formats numbers and prices into display text through the SDK's string resources, and parses JSON
 * into any type with Gson. Every JSON string that is null comes back as an empty string. The dot
 * helpers build on each other: the String form parses the text, then hands it to the Int form. The
 * currency form chooses a symbol and a numeric format per currency code.
 */
package cloud.ixmerio.sdk.shorts.extension

import android.content.Context

import cloud.ixmerio.sdk.R

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * A null receiver skips the resource and falls through to toString(), so it returns the text
 * "null" rather than an empty string.
 */
internal fun Int?.dot(context: Context) : String {
    val useStr = if (this == null) {
        null
    } else {
        context.getString(R.string.ixmerio_dot, this)
    }
    return useStr ?: this.toString()
}
/**
 * Only whole numbers that fit in an Int are formatted. "1.5", "abc", null or "3000000000" all give
 * "".
 */
internal fun String?.dot(context: Context) : String {
    return (this?.toIntOrNull())?.dot(context) ?: ""
}
/**
 * toInt() cuts off the fraction, so 12.9 is shown as 12.
 */
internal fun Double.percent(context: Context) : String {
    return context.getString(R.string.ixmerio_percent, this.toInt())
}

/**
 * Codes that use ixmerio_dot drop the fraction, e.g. KRW 1500.7 is formatted from 1500, before
 * "원" is added. A null or unlisted code gets the plain decimal format with no symbol.
 */
fun Double.currency(context: Context, currencyCode: String?) : String {
    return when (currencyCode) {
        "KRW" -> "${context.getString(R.string.ixmerio_dot, toInt())}원"
        "USD" -> "$${context.getString(R.string.ixmerio_dot_double, this)}"
        "SGD" -> "${context.getString(R.string.ixmerio_dot_double, this)} SGD"
        "JPY" -> "¥${context.getString(R.string.ixmerio_dot, toInt())}"
        "EUR" -> "€${context.getString(R.string.ixmerio_dot_double, this)}"
        "GBP" -> "£${context.getString(R.string.ixmerio_dot_double, this)}"
        "HKD" -> "HK$${context.getString(R.string.ixmerio_dot_double, this)}"
        "MYR" -> "RM ${context.getString(R.string.ixmerio_dot_double, this)}"
        "AUD" -> "$${context.getString(R.string.ixmerio_dot_double, this)}"
        "NZD" -> "$${context.getString(R.string.ixmerio_dot_double, this)}"
        "TWD" -> "$${context.getString(R.string.ixmerio_dot_double, this)}"
        "PHP" -> "₱ ${context.getString(R.string.ixmerio_dot_double, this)}"
        "THB" -> "฿${context.getString(R.string.ixmerio_dot, this.toInt())}"
        "VND" -> "${context.getString(R.string.ixmerio_dot, toInt())}₫"
        "LBP" -> "£L${context.getString(R.string.ixmerio_dot_double, this)}"
        "AED" -> "AED ${context.getString(R.string.ixmerio_dot_double, this)}"
        "INR" -> "₹ ${context.getString(R.string.ixmerio_dot, this.toInt())}"
        "CAD" -> "$${context.getString(R.string.ixmerio_dot_double, this)}"
        "SAR" -> "SAR ${context.getString(R.string.ixmerio_dot_double, this)}"
        "CLP" -> "$${context.getString(R.string.ixmerio_dot, this.toInt())}"
        "IDR" -> "Rp ${context.getString(R.string.ixmerio_dot, this.toInt())}"
        "MMK" -> {
            "${context.getString(R.string.ixmerio_dot, this.toInt())}Ks"
        }
        else -> context.getString(R.string.ixmerio_dot_double, this)
    }

}

/**
 * The anonymous TypeToken keeps the reified type, so a target such as List<Foo> keeps its element
 * type. A new Gson instance is built on every call.
 */
inline fun <reified T> String.fromJson(): T {
    return GsonBuilder()
        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
        .serializeNulls()
        .create()
        .fromJson(this, object : TypeToken<T>() {}.type)
}
