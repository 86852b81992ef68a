/*
 * Gson adapter for String fields that turns a JSON null into "" when reading, but still writes a
 * null String as JSON null.
 */
package cloud.ixmerio.sdk.shorts.extension

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StringNullToEmptyAdapter : TypeAdapter<String>() {
    override fun write(writer: JsonWriter, value: String?) {
        if (value == null) { writer.nullValue(); return }
        writer.value(value)
    }
    override fun read(reader: JsonReader): String {
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return "" } // String 필드면 빈문자열로
        // Gson's nextString also accepts a JSON number and returns its text. Any other token type
        // makes it throw.
        return reader.nextString()
    }
}
