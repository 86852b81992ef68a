/*
 * Describes a logged event by name, feature text, optional campaign key and parameters, and turns
 * it into a JSONObject.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep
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
                    val parameter: Map<String, Any>?) {
        fun toJSONObject() = JSONObject().apply {
            put("name", name)
            put("feature", feature)
            // JSONObject.put with null removes the key, so a null campaignKey or parameter map
            // leaves that field out.
            put("campaignKey", campaignKey)
            put("parameter", parameter?.let { JSONObject(it) })
        }
    }
}
