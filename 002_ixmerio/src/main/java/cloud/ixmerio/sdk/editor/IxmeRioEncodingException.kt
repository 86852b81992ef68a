/*
 * Exception carrying an integer code beside its message; CODE_ERROR supplies -1.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
data class IxmeRioEncodingException(val code: Int, override val message: String):Exception(message) {
    companion object {
        const val CODE_ERROR = -1
    }
}
