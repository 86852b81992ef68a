/*
 * Holds two nullable host strings, one for conversion tracking and one for event tracing.
 */
package cloud.ixmerio.sdk.network.response

internal data class IxmeRioCampaignHostConfig(
    val conversionTrackingHost: String?,
    val eventTraceHost: String?,
)
