/*
 * Gson factory that gives StringNullToEmptyAdapter only for String types, so other types keep
 * Gson's default handling.
 */
package cloud.ixmerio.sdk.shorts.extension

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class StringNullToEmptyAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? {
        @Suppress("UNCHECKED_CAST")
        val rawType = type.rawType as Class<T>
        // The raw class is compared exactly. Returning null lets Gson try the next factory for
        // this type.
        return if (rawType == String::class.java) {
            @Suppress("UNCHECKED_CAST")
            (StringNullToEmptyAdapter() as TypeAdapter<T>)
        } else null
    }
}
