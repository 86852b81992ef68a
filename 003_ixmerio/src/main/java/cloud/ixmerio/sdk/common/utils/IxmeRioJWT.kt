/*
 * Builds unsigned JWT-shaped strings from user data. The public overloads turn an
 * IxmeRioCommonUser and an access key into a flat claims map. The payload overload adds a default
 * header of typ JWT, and the core overload base64-encodes the header and payload as JSON.
 * make(userData) needs IxmeRioCommon to hold an access key and otherwise throws
 * IxmeRioCommonError.
 */
package cloud.ixmerio.sdk.common.utils

import android.util.Base64
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import java.sql.Timestamp
import java.util.TreeMap
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class IxmeRioJWT {

    @Keep
    data class Header(
        @JvmField val data: Map<String, Any>,
    )

    @Keep
    data class Payload(
        @JvmField val data: Map<String, Any>,
    )

    companion object {


        // Builds an unsigned token: base64 header and payload without padding, empty signature part
        @JvmStatic
        internal fun make(
            header: Header,
            payload: Payload,
        ): String {
            var headerStr = ""

            // The encoding uses the standard alphabet with NO_WRAP, so + and / are kept; only the
            // = padding is removed, for example a 5-byte input gives 8 characters and then 7.
            headerStr += Base64.encodeToString(JSONObject(header.data).toString().toByteArray(), Base64.NO_WRAP).replace("=", "")

            var payloadStr = ""

            // The TreeMap sorts claims by key, giving a stable JSON order; iat is added only when
            // absent, as epoch seconds, since Timestamp.time returns the number it was given.
            payloadStr += Base64.encodeToString(JSONObject(TreeMap(payload.data.toMutableMap().apply {
                if (!containsKey("iat")) put(
                    "iat", Timestamp(System.currentTimeMillis()/1000).time)
            })).toString().toByteArray(), Base64.NO_WRAP).replace("=", "")

            // The trailing dot leaves the third, signature segment empty: header.payload.
            return "$headerStr.$payloadStr."
        }

        @JvmStatic
        internal fun make(payload: Payload) : String {
            return make(Header(mapOf(Pair("typ", "JWT"))), payload)
        }

        @JvmStatic
        fun make(userData: IxmeRioCommonUser):String {
            return IxmeRioCommon.getAccessKey()?.let {
                make(it,userData)
            } ?: throw IxmeRioCommonError("AccessKey is null")

        }

        @JvmStatic
        fun make(accessKey: String, userData: IxmeRioCommonUser):String {
            val user = mutableMapOf<String, Any>()
            user["userId"] = userData.userId
            userData.name?.let{ user["name"] = it}
            userData.age?.let{ user["age"] = it}
            // Gender is stored by its text value, so the JSON holds a plain string.
            userData.gender?.let{ user["gender"] = it.text}
            userData.userScore?.let{ user["userScore"] = it}
            // Custom entries are put last, so a custom key such as userId, name or accessKey
            // overwrites the value set above.
            user["accessKey"] = accessKey
            userData.custom?.let {
                user.putAll(it)
            }
            return make(Payload(user))
        }

    }

}
