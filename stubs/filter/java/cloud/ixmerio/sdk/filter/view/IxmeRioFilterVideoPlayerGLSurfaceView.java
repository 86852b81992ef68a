/*
 * Stand-in for the SDK's GL video preview (a CGE-style GL filter engine that is not in the repo):
 * a SurfaceView that plays the video with android.media.MediaPlayer, without GL and without
 * applying the filter on screen. The chosen filter and its intensity are kept; the encoded output
 * gets the filter through CGEconfigParser's ffmpeg arguments, not through this view.
 */
package cloud.ixmerio.sdk.filter.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class IxmeRioFilterVideoPlayerGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface PlayerInitializeCallback {
        void initPlayer(MediaPlayer mediaPlayer);
    }

    public interface PlayPreparedCallback {
        void playPrepared(MediaPlayer mp);
    }

    public interface PlayCompletionCallback {
        void playComplete(MediaPlayer mp);

        boolean playFailed(MediaPlayer mp, int what, int extra);
    }

    /** The position last sought to, in milliseconds. */
    public long lastPosition = 0;

    private MediaPlayer player;
    private PlayerInitializeCallback playerInitializeCallback;
    private String filterConfig = "";
    private float filterIntensity = 1f;

    public IxmeRioFilterVideoPlayerGLSurfaceView(Context context) {
        this(context, null);
    }

    public IxmeRioFilterVideoPlayerGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setPlayerInitializeCallback(PlayerInitializeCallback callback) {
        this.playerInitializeCallback = callback;
    }

    /** Null until setVideoUri has made a player. */
    public MediaPlayer getPlayer() {
        return player;
    }

    public void setVideoUri(Uri uri, PlayPreparedCallback preparedCallback, PlayCompletionCallback completionCallback) {
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            if (preparedCallback != null) preparedCallback.playPrepared(mp);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (completionCallback != null) completionCallback.playComplete(mp);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) ->
                completionCallback != null && completionCallback.playFailed(mp, what, extra));
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                mediaPlayer.setDisplay(getHolder());
            }
            if (playerInitializeCallback != null) playerInitializeCallback.initPlayer(mediaPlayer);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (completionCallback != null) completionCallback.playFailed(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setFilterWithConfig(String config) {
        this.filterConfig = config == null ? "" : config;
    }

    public void setFilterIntensity(float intensity) {
        this.filterIntensity = intensity;
    }

    /** As GLSurfaceView.onResume: rendering goes on; playback is resumed by the caller. */
    public void onResume() {
    }

    /** As GLSurfaceView.onPause: the player is paused. */
    public void onPause() {
        if (player != null && player.isPlaying()) player.pause();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) player.setDisplay(null);
    }
}
