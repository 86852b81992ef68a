/*
 * Converts JSON strings into typed objects or flat maps, returning null or an empty map instead of
 * throwing.
 */
package cloud.ixmerio.sdk.editor.extension

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * JSON 문자열을 객체로 변환, 실패 시 null
 */
inline fun <reified T> String.fromJson(): T? {
    return try {
        val gson: Gson = GsonBuilder()
            .serializeNulls()
            .create()
        // Reified T lets the anonymous TypeToken capture the full generic type, such as List<Foo>,
        // for Gson.
        val type = object : TypeToken<T>() {}.type
        gson.fromJson(this, type)
    }
    catch (e: Exception) {
        null
    }
}

internal fun String?.toMap (): Map<String, Any?>
{
    if (this == null) return emptyMap()

    fun jsonObjectToMap (jsonObject : JSONObject) : Map <String, Any?>
    {
        val map: MutableMap<String, Any?> = mutableMapOf()

        jsonObject.keys ().forEach {
            // Only top-level keys are copied, so nested objects and arrays stay as JSONObject or
            // JSONArray values.
            map [it] = jsonObject.opt (it)
        }

        return map
    }

    return try {
        jsonObjectToMap (JSONObject (this))
    } catch (e: Exception) {
        emptyMap ()
    }
}
