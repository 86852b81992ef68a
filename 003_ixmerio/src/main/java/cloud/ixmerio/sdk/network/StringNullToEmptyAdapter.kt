/*
 * Gson adapter that turns JSON null into "" when reading Strings, so parsed String fields are
 * never null. Writing a null value still emits JSON null.
 */
package cloud.ixmerio.sdk.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

internal class StringNullToEmptyAdapter : TypeAdapter<String>() {
    override fun write(writer: JsonWriter, value: String?) {
        value?.run {
            writer.value(value)
        } ?: writer.nullValue()
    }

    override fun read(reader: JsonReader): String {
        reader.run {
            if (peek() == JsonToken.NULL) {
                // The null token must be consumed, or the reader would still be positioned on it.
                nextNull()
                return ""
            } else {
                return nextString()
            }
        }
    }
}
