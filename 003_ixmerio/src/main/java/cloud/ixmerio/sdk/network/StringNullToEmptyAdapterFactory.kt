/*
 * Gson factory that returns the null-to-empty adapter only for String types. For every other type
 * it returns null, so Gson uses its other adapters.
 */
package cloud.ixmerio.sdk.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

internal class StringNullToEmptyAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? {

        // The unchecked casts hold because the adapter is returned only when T is String.
        val rawType = type.rawType as Class<T>
        return if (rawType == String::class.java) {
            StringNullToEmptyAdapter() as TypeAdapter<T>
        } else null
    }
}
