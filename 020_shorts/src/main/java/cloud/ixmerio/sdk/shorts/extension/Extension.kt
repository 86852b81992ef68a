/*
 * Extension helpers that turn numbers into display text through string resources and parse JSON
 * text. Integers and numeric strings go through the ixmerio_dot format, doubles become percentages
 * or currency strings with a per-code symbol, and JSON text becomes either a Gson-typed object or
 * a flat map. The functions share no state, and only the formatting ones need a Context.
 */
package cloud.ixmerio.sdk.shorts.extension

import android.content.Context

import cloud.ixmerio.sdk.shorts.R

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * On a null receiver the elvis branch calls toString() on null, which yields the text "null".
 */
internal fun Int?.dot(context: Context) =
    this?.let { context.getString(R.string.ixmerio_dot, this) } ?: this.toString()

/**
 * Null or non-integer text such as "12a" or "1.5" fails toIntOrNull and returns an empty string.
 */
internal fun String?.dot(context: Context): String {
    val int = this?.toIntOrNull()
    return int?.dot(context) ?: ""
}

/**
 * toInt() truncates toward zero, so 12.9 is shown as 12.
 */
internal fun Double.percent(context: Context) = context.getString(R.string.ixmerio_percent, this.toInt())
internal fun Double.currency(context: Context, currency: String?): String =
    if (currency == null) {
        context.getString(R.string.ixmerio_dot_double, this)
    } else {
        // Codes are matched exactly and case-sensitively. KRW, CLP, IDR, INR, JPY, MMK, THB and
        // VND drop the fraction, so 1500.7 with "JPY" gives "¥" plus 1500 in the ixmerio_dot
        // format. An unknown code falls back to the bare ixmerio_dot_double format with no symbol.
        when (currency) {
            "KRW" -> context.getString(R.string.ixmerio_dot, this.toInt()) + "원"
            "USD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "AED" -> "AED " + context.getString(R.string.ixmerio_dot_double, this)
            "ARS" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "AUD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "BRL" -> "R$" + context.getString(R.string.ixmerio_dot_double, this)
            "CAD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "CLP" -> "$" + context.getString(R.string.ixmerio_dot, this.toInt())
            "COP" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "EUR" -> "€" + context.getString(R.string.ixmerio_dot_double, this)
            "GBP" -> "£" + context.getString(R.string.ixmerio_dot_double, this)
            "HKD" -> "HK$" + context.getString(R.string.ixmerio_dot_double, this)
            "IDR" -> "Rp " + context.getString(R.string.ixmerio_dot, this.toInt())
            "INR" -> "₹ " + context.getString(R.string.ixmerio_dot, this.toInt())
            "JPY" -> "¥" + context.getString(R.string.ixmerio_dot, this.toInt())
            "LBP" -> "£L" + context.getString(R.string.ixmerio_dot_double, this)
            "MMK" -> context.getString(R.string.ixmerio_dot, this.toInt()) + "Ks"
            "MYR" -> "RM " + context.getString(R.string.ixmerio_dot_double, this)
            "MXN" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "NZD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "PEN" -> "S/" + context.getString(R.string.ixmerio_dot_double, this)
            "PHP" -> "₱ " + context.getString(R.string.ixmerio_dot_double, this)
            "RUB" -> "₽" + context.getString(R.string.ixmerio_dot_double, this)
            "SAR" -> "SAR " + context.getString(R.string.ixmerio_dot_double, this)
            "SGD" -> context.getString(R.string.ixmerio_dot_double, this) + " SGD"
            "THB" -> "฿" + context.getString(R.string.ixmerio_dot, this.toInt())
            "TRY" -> "₺" + context.getString(R.string.ixmerio_dot_double, this)
            "TWD" -> "$" + context.getString(R.string.ixmerio_dot_double, this)
            "VND" -> context.getString(R.string.ixmerio_dot, this.toInt()) + "₫"
            else -> context.getString(R.string.ixmerio_dot_double, this)
        }
    }

/**
 * The type is reified so that TypeToken keeps the full generic type, such as List<Foo>, for Gson.
 */
internal inline fun <reified T>String.fromJson(): T? {
    return try{
        GsonBuilder()
            .serializeNulls()
            .create().fromJson(this, object : TypeToken<T>() {}.type)
    }catch (e: Exception) {
        null
    }
}

/**
 * Only the top level is flattened, so nested objects and arrays stay as org.json values.
 */
fun String?.toMap(): Map<String, Any?> {
    if (this == null) return emptyMap()
    return try {
        val json = JSONObject(this)
        val map = mutableMapOf<String, Any?>()
        val keys = json.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            // opt returns JSONObject.NULL rather than Kotlin null when a key's value is an
            // explicit JSON null.
            map[key] = json.opt(key)
        }
        map
    } catch (e: Exception) {
        emptyMap()
    }
}
