/*
 * Carries an encoding failure's numeric code along with its message.
 */
package cloud.ixmerio.editor

import androidx.annotation.Keep

@Keep
data class IxmeRioEncodingException(val code: Int, override val message: String) :
    Exception(message)
