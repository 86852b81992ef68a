package cloud.ixmerio.sdk.network.response

/**
 * The live campaign status enum of the live API, under the name the streamer and 007 use.
 */
typealias IxmeRioCampaignStatus = IxmeRioPlayerCampaignStatus
