/*
 * Gson maps the error body's "_s" key to the integer code.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class IxmeRioErrorResponse(
    @SerializedName("_s")
    val code: Int,
    
    @SerializedName("_e")
    private val _e: String?,

    @SerializedName("message")
    private val _errorMessage: String?
) {
    /**
     * Uses the "_e" text first and falls back to "message"; it is null only when both are missing.
     */
    val message: String? get() = _e ?: _errorMessage
}
