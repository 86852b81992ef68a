/*
 * Turns a Gson JsonElement tree into plain Kotlin values by recursion in read. Objects become
 * maps, arrays become lists, and primitives become Boolean, String, Long or Double. JSON null
 * becomes null, and deserialize also returns null when the top level is not an object.
 */
package cloud.ixmerio.sdk.network.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

internal class MapDeserializer : JsonDeserializer<Map<String, Any?>> {
    override fun deserialize(
        element: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ): Map<String, Any?>? {
        return read(element) as? Map<String, Any?>
    }

    fun read(element: JsonElement): Any? {
        if (element.isJsonArray) {
            return element.asJsonArray.map {
                read(it)
            }
        } else if (element.isJsonObject) {
            return element.asJsonObject.entrySet().associate { it.key to read(it.value) }
        } else if (element.isJsonPrimitive) {
            val prim = element.asJsonPrimitive
            if (prim.isBoolean) {
                return prim.asBoolean
            } else if (prim.isString) {
                return prim.asString
            } else if (prim.isNumber) {
                // For example, 3.0 gives 3 as a Long and 2.5 stays a Double; a value beyond Long
                // range fails the comparison and stays a Double.
                val num = prim.asNumber
                // Whole numbers become Long, everything else Double
                return if (num.toDouble() == num.toLong().toDouble()) num.toLong() else num.toDouble()
            }
        }
        return null
    }

}
