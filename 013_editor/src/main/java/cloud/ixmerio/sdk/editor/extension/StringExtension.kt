package cloud.ixmerio.sdk.editor.extension

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * JSON 문자열을 객체로 변환, 실패 시 null
 */
inline fun <reified T> String.fromJson(): T? {
    // Malformed JSON or any other parse exception yields null. A new Gson is built on every call.
    return try {
        val gson: Gson = GsonBuilder()
            .serializeNulls()
            .create()
        val type = object : TypeToken<T>() {}.type
        gson.fromJson(this, type)
    }
    catch (e: Exception) {
        null
    }
}
