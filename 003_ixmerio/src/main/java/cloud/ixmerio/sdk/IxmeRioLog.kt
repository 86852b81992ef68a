/*
 * Describes a logged event by name, feature text, optional campaign key and parameters, and turns
 * it into a JSONObject.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
import org.json.JSONException
import org.json.JSONObject

@Keep
class IxmeRioLog {

    @Keep
    enum class Feature(val text: String){
        CLICK("click"),
        SHOW("show"),
        ACTION("action")
    }

    @Keep
    data class Data(val name: String,
                    val feature: String,
                    val campaignKey: String?,
                    val parameter: Map<String, Any?>?) {
        fun toJSONObject() = JSONObject().apply {
            put("name", name)
            put("feature", feature)
            // JSONObject.put with null removes the key, so a null campaignKey or parameter map
            // leaves that field out.
            put("campaignKey", campaignKey)
            put("parameter", parameter?.let { JSONObject(it) })
        }

        companion object {
            /**
             * Reads the shape [toJSONObject] writes, as the page sends it with "EVENT_LOG". Null
             * when "name" or "feature" is missing; a missing or JSON-null campaignKey stays null,
             * and parameter keeps its top-level keys (JSON null becomes null).
             */
            @JvmStatic
            fun fromJSONObject(json: JSONObject): Data? = try {
                Data(
                    json.getString("name"),
                    json.getString("feature"),
                    if (json.isNull("campaignKey")) null else json.getString("campaignKey"),
                    json.optJSONObject("parameter")?.let { parameter ->
                        parameter.keys().asSequence().associateWith { key ->
                            if (parameter.isNull(key)) null else parameter.get(key)
                        }
                    }
                )
            } catch (e: JSONException) {
                null
            }
        }
    }
}
