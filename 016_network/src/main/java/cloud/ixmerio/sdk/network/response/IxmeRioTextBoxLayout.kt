/*
 * Holds optional text box styling values, and each field defaults to null when absent.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal data class IxmeRioTextBoxLayout(
    val backgroundColor: String? = null,
    val borderRadius: Int? = null,
    val paddingX: Int? = null,
    val paddingY: Int? = null
)
