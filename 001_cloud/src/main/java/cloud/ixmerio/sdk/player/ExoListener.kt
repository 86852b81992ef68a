package cloud.ixmerio.sdk.player

import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer

/**
 * The HLS player's events for the embeddable player view: playback state and playing changes go
 * to the view, which reports them to the page.
 */
internal class ExoListener(private val view: IxmeRioPlayerView) : IxmeRioExoPlayer.Listener() {
    override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {
        view.onPlaybackStateChanged(state)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        view.onIsPlayingChanged(isPlaying)
    }
}
