package cloud.ixmerio.sdk.streamer

/**
 * Starting a broadcast: the stream (ready handshake) and the campaign.
 */
interface IxmeRioStreamerStartStreamListener {
    fun startStream()
    fun startCampaign()
}
