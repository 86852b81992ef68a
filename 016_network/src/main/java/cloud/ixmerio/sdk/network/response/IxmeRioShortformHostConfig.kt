/*
 * Carries two optional host strings, for conversion tracking and event tracing.
 */
package cloud.ixmerio.sdk.network.response

internal data class IxmeRioShortformHostConfig (
    val conversionTrackingHost:String?,
    val eventTraceHost : String?
)
