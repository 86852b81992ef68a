/*
 * Repeats the request with the stored discovery URL and publishes its master live URL. It does
 * nothing when no URL is stored.
 */
package cloud.ixmerio.sdk.player

internal suspend fun IxmeRioPlayerView.retryWebrtcCloset() {
    rtcDiscoveryUrl?.let {
        runCatching {
            playerService.webrtcCloset(it)
        }.getOrNull()?.masterLiveUrl?.let { playWebrtcClosetVideo ->
            _playWebrtcClosetLiveData.value = playWebrtcClosetVideo
        }
    }
}
