/*
 * Builds JWT-shaped strings by serializing a header map and a payload map to JSON with Gson,
 * Base64-encoding each and stripping the padding. The make overloads chain together: the user
 * overload flattens user data into a payload, the payload overload adds a typ header, and the
 * header-and-payload overload does the encoding. The third segment is left empty after the final
 * dot.
 */
package cloud.ixmerio.sdk.network.utils

import android.util.Base64
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import com.google.gson.Gson
import java.sql.Timestamp

class IxmeRioJWT {
    companion object {
        @JvmStatic
        fun make(header: Header, payload: Payload): String {
            val header64 = Base64.encodeToString(
                Gson().toJson(header.data).toByteArray(),
                Base64.NO_WRAP
            ).replace("=", "")
            val payload64 = Base64.encodeToString(
                Gson().
                toJson(
                    payload.data.toMutableMap().let {
                        // An iat the caller supplies is kept; otherwise current epoch seconds are
                        // added, so 5,999 ms gives 5.
                        if (!it.containsKey("iat")) {
                            it["iat"] =
                                Timestamp(System.currentTimeMillis() / 1000).time
                        }
                        it
                    }
                ).
                toByteArray(),
                Base64.NO_WRAP
            ).replace("=", "")
            return "$header64.$payload64."
        }

        @JvmStatic
        fun make(payload: Payload): String {
            return make(Header(mapOf("typ" to "JWT")), payload)
        }

        @JvmStatic
        @JvmOverloads
        fun make(accessKey: String, userData: IxmeRioCommonUser, iat: Long? = null): String {
            val map = IxmeRioJWTKt.toMap(Gson().toJson(userData)).toMutableMap()
            // Custom entries replace the nested custom object at the top level and overwrite
            // same-named user fields.
            map.remove("custom")
            userData.custom?.let {
                map.putAll(it)
            }
            // Set after the merge, so a custom accessKey entry cannot replace it.
            map["accessKey"] = accessKey
            iat?.let {
                map["iat"] = it
            }
            return make(Payload(map))
        }
    }

    @Keep
    data class Header(@JvmField val data: Map<String, Any>)

    @Keep
    data class Payload(@JvmField val data: Map<String, Any>)

}
