package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode

/**
 * Errors that the network layer finds itself, after the HTTP call succeeded.
 */
enum class IxmeRioError(val code: Int, val message: String) {
    invalidParseBody(IxmeRioCommonErrorCode.FAILED_JSON_PARSING, "The response body could not be parsed.")
}
