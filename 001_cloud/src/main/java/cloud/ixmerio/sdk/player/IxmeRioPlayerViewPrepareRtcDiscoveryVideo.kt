/*
 * Fetches data for a discovery URL and publishes its master live URL. A failure or missing URL
 * publishes nothing.
 */
package cloud.ixmerio.sdk.player

internal suspend fun IxmeRioPlayerView.prepareRtcDiscoveryVideo(rtcDiscoveryUrl: String) {
    runCatching {
        playerService.webrtcCloset(rtcDiscoveryUrl)
    }.getOrNull()?.masterLiveUrl?.let { playWebrtcClosetVideo ->
        _playWebrtcClosetLiveData.value = playWebrtcClosetVideo
    }
}
