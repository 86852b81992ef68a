package cloud.ixmerio.sdk.network

import androidx.annotation.Keep

/**
 * A failed network call: the HTTP status code (when there was a response) and its text.
 */
@Keep
class IxmeRioException(val code: Int?, message: String?) : Exception(message) {
    constructor(message: String?) : this(null, message)
    constructor(error: IxmeRioError) : this(error.code, error.message)
}
