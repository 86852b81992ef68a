/*
 * Parses JSON text either into a typed object with Gson or into a flat map with org.json,
 * returning null or an empty map instead of throwing.
 */
package cloud.ixmerio.sdk.editor.extension

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

internal inline fun <reified T> String.fromJson(): T? {
    return try {
        val gson: Gson = GsonBuilder().serializeNulls().create()
        // The anonymous TypeToken captures the reified T, so generic types such as List<Foo> keep
        // their element type.
        gson.fromJson<T>(this, object : TypeToken<T>() {}.getType())
    } catch (e: Exception) {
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
            // Only top-level keys are copied, so nested objects and arrays stay as org.json
            // values.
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
