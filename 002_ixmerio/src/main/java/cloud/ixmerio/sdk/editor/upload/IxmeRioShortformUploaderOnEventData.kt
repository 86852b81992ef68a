package cloud.ixmerio.sdk.editor.upload

import androidx.annotation.Keep

/**
 * One event of the UGC upload page: its name and its payload's top-level fields.
 */
@Keep
data class IxmeRioShortformUploaderOnEventData(
    val command: String,
    val payload: Map<String, Any?>,
)
