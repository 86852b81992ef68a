/*
 * Formats numbers, percents and prices as display strings through string resources, and parses
 * JSON text into typed objects or maps. The parsers catch every exception, so a failed parse shows
 * up only as null or an empty map.
 */
package cloud.ixmerio.sdk.shorts.extension

import android.content.Context

import cloud.ixmerio.sdk.shorts.R

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * A null receiver gives the literal string "null", because Kotlin's toString on null returns that.
 */
fun Int?.dot(context: Context): String {
    return this?.let {
        context.getString(R.string.ixmerio_dot, it)
    } ?: this.toString()
}

/**
 * Parses first, so null or non-integer text such as "12a" or "3.5" gives an empty string rather
 * than "null".
 */
fun String?.dot(context: Context): String {
    return this?.toIntOrNull()?.dot(context) ?: ""
}

fun Double.percent(context: Context): String {
    // toInt truncates toward zero, so 12.9 shows as 12 and -3.7 as -3.
    val formattedDiscountRate = this.toInt()
    return context.getString(R.string.ixmerio_percent, formattedDiscountRate)
}

/**
 * Codes sent through ixmerio_dot, such as JPY, KRW or VND, drop the fraction by truncation, so
 * 1234.9 JPY passes 1234. An unlisted or null code falls to else and gets no symbol.
 */
fun Double.currency(context: Context, currency: String?): String {
    return when (currency) {
        "SGD" -> context.getString(R.string.ixmerio_dot_double, this) + " SGD"
        "AED" -> "AED " + context.getString(R.string.ixmerio_dot_double, this)
        "RUB" -> "\u20bd" + context.getString(R.string.ixmerio_dot_double, this)
        "TRY" -> "\u20ba" + context.getString(R.string.ixmerio_dot_double, this)
        "EUR" -> "€" + context.getString(R.string.ixmerio_dot_double, this)
        "USD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "HKD" -> "HK$" + context.getString(R.string.ixmerio_dot_double, this)
        "GBP" -> "\u00A3" + context.getString(R.string.ixmerio_dot_double, this)
        "JPY" -> "\u00A5" + context.getString(R.string.ixmerio_dot, this.toInt())
        "KRW" -> context.getString(R.string.ixmerio_dot, this.toInt()) + "원"
        "PHP" -> "\u20B1 " + context.getString(R.string.ixmerio_dot_double, this)
        "INR" -> "\u20B9 " + context.getString(R.string.ixmerio_dot, this.toInt())
        "AUD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "MYR" -> "RM " + context.getString(R.string.ixmerio_dot_double, this)
        "CAD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "LBP" -> "\u00A3L" + context.getString(R.string.ixmerio_dot_double, this)
        "CLP" -> "$" + context.getString(R.string.ixmerio_dot, this.toInt())
        "MMK" -> context.getString(R.string.ixmerio_dot, this.toInt()) + "Ks"
        "PEN" -> "S/" + context.getString(R.string.ixmerio_dot_double, this)
        "TWD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "ARS" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "BRL" -> "R$" + context.getString(R.string.ixmerio_dot_double, this)
        "COP" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "IDR" -> "Rp " + context.getString(R.string.ixmerio_dot, this.toInt())
        "MXN" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "NZD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
        "SAR" -> "SAR " + context.getString(R.string.ixmerio_dot_double, this)
        "THB" -> "\u0E3F" + context.getString(R.string.ixmerio_dot, this.toInt())
        "VND" -> context.getString(R.string.ixmerio_dot, this.toInt()) + "₫"
        else -> context.getString(R.string.ixmerio_dot_double, this)
    }
}

/**
 * The anonymous TypeToken keeps T's generic arguments, such as List<Item>, which a plain class
 * literal would erase.
 */
inline fun <reified T> String.fromJson() = try {
    val gson = GsonBuilder().serializeNulls().create()
    gson.fromJson<T>(this, object : TypeToken<T>() {}.type)
} catch (e: Exception) {
    null
}

fun String?.toMap(): Map<String, Any?> {
    return try {
        // Null input returns early, and text that is not a JSON object makes JSONObject throw into
        // the catch.
        val json = this ?: return emptyMap()
        val jsonObject = JSONObject(json)
        buildMap {
            // Only top-level keys are copied, so nested objects stay JSONObject values, and a JSON
            // null comes through as JSONObject.NULL.
            jsonObject.keys().forEach { key ->
                put(key, jsonObject.opt(key)) // opt: 없으면 null
            }
        }
    } catch (e: Exception) {
        emptyMap()
    }
}
