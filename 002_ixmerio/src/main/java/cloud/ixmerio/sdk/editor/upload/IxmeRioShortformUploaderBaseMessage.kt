package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep
import com.google.gson.Gson

/**
 * A message the app sends to (or reads from) the UGC upload page, as JSON.
 */
@Keep
abstract class IxmeRioShortformUploaderBaseMessage {
    fun toJson(): String = Gson().toJson(this)
}

/**
 * A message without content ({}).
 */
@Keep
class EmptyMessage : IxmeRioShortformUploaderBaseMessage()
