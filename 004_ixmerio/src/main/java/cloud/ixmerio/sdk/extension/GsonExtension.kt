/*
 * Null-tolerant readers for Gson object fields. A missing key or a JSON null yields null or the
 * given default instead of an exception.
 */
package cloud.ixmerio.sdk.extension

import com.google.gson.JsonObject

/**
 * Blank strings also count as absent, so a value of "  " returns null.
 */
internal fun JsonObject.getNullableString(key: String): String? =
    this.get(key)?.takeIf { !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

internal fun JsonObject.getNullableFloat(key: String): Float? =
    this.get(key)?.takeIf { !it.isJsonNull }?.asFloat

internal fun JsonObject.getFloatOrDefault(key: String, default: Float): Float =
    getNullableFloat(key) ?: default

/**
 * Enums may arrive as constant names or as ordinals. An unknown name, an out-of-range ordinal
 * (such as 5 for a three-constant enum), or any other JSON type gives null.
 */
internal inline fun <reified T : Enum<T>> JsonObject.getEnum(key: String): T? {
    return get(key)?.takeIf { !it.isJsonNull }
        ?.let { jsonElement ->
            runCatching {
                when {
                    jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isString -> {
                        enumValueOf<T>(jsonElement.asString)
                    }

                    jsonElement.isJsonPrimitive && jsonElement.asJsonPrimitive.isNumber -> {
                        val enumValues = enumValues<T>()
                        enumValues.getOrNull(jsonElement.asInt)
                    }

                    else -> null
                }
            }.getOrNull()
        }
}
