/*
 * Parses JSON text, or an org.json JSONObject, into a reified type with Gson, giving null whenever
 * parsing throws.
 */
package cloud.ixmerio.sdk.extension

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

internal inline fun <reified T> String.fromJson(): T? {
    return try {
        val gson = GsonBuilder()
            .serializeNulls()
            .create()

        // The anonymous TypeToken subclass keeps generic arguments, so a List<Item> target stays
        // fully typed.
        gson.fromJson(this, object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }
}

internal inline fun <reified T> JSONObject.fromJson(): T? {
    return try {
        val gson = GsonBuilder()
            .serializeNulls()
            .create()

        // The object is turned back into text, then parsed the same way as the String form.
        gson.fromJson(this.toString(), object : TypeToken<T>() {}.type)
    } catch (e: Exception) {
        null
    }
}
