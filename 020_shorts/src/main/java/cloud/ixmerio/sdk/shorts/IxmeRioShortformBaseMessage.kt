package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep
import cloud.ixmerio.sdk.shorts.extension.toMap
import com.google.gson.GsonBuilder

/**
 * Base of every message the SDK sends to a shortform page (ExternalMessageManager.send) or to the
 * host's handler: toJson is the page payload (nulls kept), toMap the handler's payload.
 */
@Keep
abstract class IxmeRioShortformBaseMessage {
    fun toJson(): String = GsonBuilder().serializeNulls().create().toJson(this)

    fun toMap(): Map<String, Any?> = toJson().toMap()
}
