/*
 * Both extensions parse JSON into the reified type T with Gson; a map is first rendered to a
 * string through JSONObject, and any exception yields null.
 */
package cloud.ixmerio.sdk.network.extension

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal inline fun <reified T> String.fromJson(): T? {
    return try {
        val gson = GsonBuilder().serializeNulls().create()
        // The anonymous subclass keeps T's generic arguments, such as a List element type.
        val type = object : TypeToken<T>() {}.type
        gson.fromJson(this, type)
    } catch (e: Exception) {
        null
    }
}

internal inline fun <reified T> Map<String, Any?>.fromJson(): T? {
    return try {
        val gson = GsonBuilder().serializeNulls().create()
        val type = object : TypeToken<T>() {}.type
        gson.fromJson(JSONObject(this).toString(), type)
    } catch (e: Exception) {
        null
    }
}
