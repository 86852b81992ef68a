/*
 * Extension functions that turn numbers into display strings through the SDK's string resources,
 * and parse JSON text into typed objects or plain maps. The number formatters all go through
 * Context.getString, so digit grouping and separators come from the ixmerio_dot,
 * ixmerio_dot_double and ixmerio_percent resources. The JSON helpers never throw: parse failures
 * become null or an empty map.
 */
package cloud.ixmerio.sdk.shorts.extension

import android.content.Context
import cloud.ixmerio.sdk.R
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * A null receiver is not formatted; it goes through toString() instead of the ixmerio_dot
 * resource.
 */
fun Int?.dot(context: Context) : String {
    return this?.let {
        context.getString(R.string.ixmerio_dot, it)
    } ?: this.toString()
}

/**
 * Null, non-numeric or out-of-Int-range text such as "12a" gives an empty string, unlike Int?.dot,
 * which gives "null" for a null receiver.
 */
fun String?.dot(context: Context) : String {
    return this?.toIntOrNull()?.dot(context) ?: ""
}

fun Double.percent(context: Context) : String {
    // toInt() truncates toward zero, so 12.7 becomes 12 and -3.9 becomes -3 before formatting.
    return context.getString(R.string.ixmerio_percent, this.toInt())
}

/**
 * Codes match case-sensitively, and unknown codes get the number with no symbol. Branches using
 * ixmerio_dot truncate through toInt(), so 1234.9 JPY becomes 1234, and values past Int range
 * clamp to Int.MAX_VALUE.
 */
fun Double.currency(context: Context, currency : String?) : String {
    var value = this
    return when(currency){
        // A null code formats exactly like the else branch, with two-decimal style and no symbol.
        null -> context.getString(R.string.ixmerio_dot_double, value)
        "KRW" -> "${context.getString(R.string.ixmerio_dot, value.toInt())}원"
        "USD", "AUD", "TWD", "MXN", "COP", "ARS", "CAD", "NZD" -> "$${context.getString(R.string.ixmerio_dot_double, value)}"
        "JPY" -> "¥${context.getString(R.string.ixmerio_dot, value.toInt())}"
        "LBP" -> "£L${context.getString(R.string.ixmerio_dot_double, value)}"
        "MYR" -> "RM ${context.getString(R.string.ixmerio_dot_double, value)}"
        "VND" -> "${context.getString(R.string.ixmerio_dot, value.toInt())}₫"
        "HKD" -> "HK$${context.getString(R.string.ixmerio_dot_double, value)}"
        "BRL" -> "R$${context.getString(R.string.ixmerio_dot_double, value)}"
        "MMK" -> "${context.getString(R.string.ixmerio_dot, value.toInt())}Ks"
        "SGD" -> "${context.getString(R.string.ixmerio_dot_double, value)} SGD"
        "SAR" -> "SAR ${context.getString(R.string.ixmerio_dot_double, value)}"
        "INR" -> "₹ ${context.getString(R.string.ixmerio_dot, value.toInt())}"
        "IDR" -> "Rp ${context.getString(R.string.ixmerio_dot, value.toInt())}"
        "EUR" -> "€${context.getString(R.string.ixmerio_dot_double, value)}"
        "RUB" -> "₽${context.getString(R.string.ixmerio_dot_double, value)}"
        "TRY" -> "₺${context.getString(R.string.ixmerio_dot_double, value)}"
        "THB" -> "฿${context.getString(R.string.ixmerio_dot, value.toInt())}"
        "GBP" -> "£${context.getString(R.string.ixmerio_dot_double, value)}"
        "PHP" -> "₱ ${context.getString(R.string.ixmerio_dot_double, value)}"
        "CLP" -> "$${context.getString(R.string.ixmerio_dot, value.toInt())}"
        "AED" -> "AED ${context.getString(R.string.ixmerio_dot_double, value)}"
        "PEN" -> "S/${context.getString(R.string.ixmerio_dot_double, value)}"
        else -> context.getString(R.string.ixmerio_dot_double, value)
    }
}



/**
 * Because T is reified, the TypeToken keeps full generic types such as List<Foo>. Any exception
 * during parsing, including malformed JSON or a type mismatch, returns null.
 */
inline fun <reified T> String.fromJson(): T? {
    return try {
        val gson = GsonBuilder().also {
            it.serializeNulls()
        }.create()
        val type = object : TypeToken<T>() {}.type
        gson.fromJson(this, type)
    } catch (e: Exception) {
        null
    }
}
/**
 * Only the top level is converted. Nested objects and arrays stay as JSONObject or JSONArray, and
 * JSON null values arrive as JSONObject.NULL rather than Kotlin null.
 */
fun String?.toMap(): Map<String, Any?> {
    if (this == null) return emptyMap()
    return try {
        val jsonObject = JSONObject(this)
        val map = mutableMapOf<String, Any?>()
        
        // Iterate through the JSON object keys and values
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.opt(key)
            map[key] = value
        }
        
        map
    } catch (e: Exception) {
        // Malformed text or a top-level JSON array also yields an empty map, so callers cannot
        // tell a failure apart from an empty object.
        emptyMap()
    }
}
