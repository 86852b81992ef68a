/*
 * Builds JWT-style token strings from user data. The public overloads turn an IxmeRioCommonUser
 * into a claim map, and the payload-only overload adds a fixed typ header. The two-argument make
 * serializes both maps to JSON, Base64-encodes them without padding and joins them with dots,
 * giving the form header.payload. with a trailing dot and nothing after it. The single-argument
 * user overload reads the access key from IxmeRioCommon, so that key must be set before it is
 * called.
 */
package cloud.ixmerio.sdk.common.utils

import android.util.Base64
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import java.sql.Timestamp
import java.util.TreeMap
import org.json.JSONObject

internal class IxmeRioJWT {

    @Keep
    data class Header(@JvmField val data: Map<String, Any?>)

    @Keep
    data class Payload(@JvmField val data: Map<String, Any?>)

    companion object {
        @JvmStatic
        internal fun make(header: Header, payload: Payload): String {
            return StringBuilder().apply {
                //header
                append(
                    Base64.encodeToString(
                        JSONObject(header.data).toString().toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    ).replace("=", "")
                )
                //payload
                append('.')
                append(
                    Base64.encodeToString(
                        /** java sql.Timestamp 사용으로 `JWT IAT(issued at)` Claim 생성 */
                        JSONObject(
                            payload.data.toMutableMap().apply {
                                // A caller-supplied iat is kept. Otherwise the current time in
                                // whole seconds is added: 5_250 ms gives 5, because Timestamp.time
                                // returns the value the Timestamp was built from.
                                if (!containsKey("iat")) {
                                    this["iat"] = Timestamp(System.currentTimeMillis() / 1000).time
                                }
                            }.let {
                                // Sorting by key means the entries reach the JSONObject in key
                                // order, whatever order the input map had.
                                TreeMap(it)
                            }
                        ).toString().toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    ).replace("=", "")
                )
                //signature
                append('.')
            }.toString()
        }

        @JvmStatic
        internal fun make(payload: Payload): String {
            //header
            return make(
                header = Header(
                    data = mapOf(
                        "typ" to "JWT"
                    )
                ),
                payload = payload
            )
        }

        @JvmStatic
        fun make(userData: IxmeRioCommonUser): String {
            // Throws IxmeRioCommonError with NOT_INITIALIZED_ACCESS_KEY when no access key is
            // stored.
            val accessKey = IxmeRioCommon.getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
            return make(accessKey, userData)
        }

        @JvmStatic
        fun make(accessKey: String, userData: IxmeRioCommonUser): String {
            //payload
            return make(
                payload = Payload(
                    data = mutableMapOf<String, Any?>().let {
                        it["userId"] = userData.userId
                        // Optional user fields become claims only when they are non-null, so an
                        // absent value leaves no key at all.
                        userData.userName?.let { name ->
                            it["userName"] = name
                        }
                        userData.age?.let { age ->
                            it["age"] = age
                        }
                        userData.gender?.let { gender->
                            it["gender"] = gender.text
                        }
                        userData.userScore?.let { userScore ->
                            it["userScore"] = userScore
                        }

                        it["accessKey"] = accessKey
                        // Custom entries are added last, so a custom key such as userId or
                        // accessKey replaces the value set above. A custom iat also stops the
                        // automatic one from being added.
                        it.putAll(userData.custom ?: emptyMap())
                        it
                    }
                )
            )
        }
    }
}
