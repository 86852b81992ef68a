/*
 * A Gson factory that hands out StringNullToEmptyAdapter only for String. For any other type it
 * returns null, so Gson uses its usual adapters.
 */
package cloud.ixmerio.sdk.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

class StringNullToEmptyAdapterFactory : TypeAdapterFactory {

    override  fun <T : Any?> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        // Matches the exact String class only.
        if (rawType != String::class.java) {
            return null
        }
        // The unchecked cast holds because T is String on this path.
        return StringNullToEmptyAdapter() as TypeAdapter<T>
    }
}
