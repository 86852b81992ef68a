/*
 * A FrameLayout that shows a filtered video surface, a crop overlay, a play indicator and a
 * background image, and sizes itself to the video's aspect ratio. initBounds must supply the video
 * size and rotation before layout, because onSizeChanged uses them to size the view and the
 * overlay bounds. getCropRect then maps the overlay edges back into video pixels. Playback runs
 * through the MediaPlayer owned by the surface view: playVideo posts a 100 ms polling runnable
 * that records lastPosition and reports progress, and pauseVideo removes it. Detaching releases
 * the player and clears videoView.
 */
package cloud.ixmerio.sdk.editor.edit.crop.cropview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cloud.ixmerio.sdk.editor.R;
import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor;
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor;
import cloud.ixmerio.sdk.editor.edit.IxmeRioCropVideoViewListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterVideoPlayerGLSurfaceView;

/**
 * Layout which contains {@link cloud.ixmerio.sdk.filter.view.IxmeRioFilterVideoPlayerGLSurfaceView} and {@link cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropView}.<br />
 * Sets bounds to {@link cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioCropView} accordingly to video size,<br />
 * so user can set crop bounds only on scaled video.
 */
public class IxmeRioCropVideoView extends FrameLayout {

    /**
     * Playback callbacks. When a listener is set, taps on the crop overlay call onPlayVideo or
     * onPauseVideo instead of starting or pausing the player directly, so the listener's owner
     * controls playback.
     */
    public interface Listener {
        void onPrepare();
        void onProgress(long progress);
        void onPlayVideo();

        void onPauseVideo();
        void onComplete();

        /**
         * The default does nothing, so implementers may ignore failures; here it is only called
         * from playFailed, with code 9800.
         */
        default void onError(IxmeRioCommonError error) {
        }

    }
    private IxmeRioFilterVideoPlayerGLSurfaceView videoView;
    private IxmeRioCropView cropView;
    /**
     * Video width, height and rotation come from initBounds; onSizeChanged may swap width and
     * height and reset the rotation to 0.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoRotationDegrees;
    private ImageView mPlayButtonView;
    private ImageView backgroundView;

    /**
     * Defaults used when no XML attributes are given; the aspect ratio values are then overwritten
     * in init from the editor's shared data.
     */
    private int mGuidelines = 1;

    private boolean mFixAspectRatio = false;

    private int mAspectRatioX = 1;

    private int mAspectRatioY = 1;

    private Listener listener = null;
    private IxmeRioCropVideoViewListener playbackListener = null;

    /**
     * Last known playback position in milliseconds. It is updated by the polling runnable and by
     * seekTo, and is used to detect the end of the trim window and to skip repeated seeks.
     */
    private long lastPosition = 0;

    /**
     * leftProgress and rightProgress bound the playable window in the same millisecond units as
     * player positions; playVideo rewinds to leftProgress when playback ended near rightProgress.
     */
    public long leftProgress = 0;

    public long rightProgress = 0;

    public IxmeRioCropVideoView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Attributes are read before init because init passes them on to the crop overlay.
     */
    public IxmeRioCropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialize attributes from XML.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropVideoView, 0, 0);
        try {
            mGuidelines = a.getInteger(R.styleable.CropVideoView_guidelines, 1);
            mFixAspectRatio = a.getBoolean(R.styleable.CropVideoView_fixAspectRatio, false);
            mAspectRatioX = a.getInteger(R.styleable.CropVideoView_aspectRatioX, 1);
            mAspectRatioY = a.getInteger(R.styleable.CropVideoView_aspectRatioY, 1);
        } finally {
            a.recycle();
        }

        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.view_crop_video_ixmerio, this, true);
        videoView = rootView.findViewById(R.id.videoGLSurfaceView);
        // Runs once the player exists: it notifies onPrepare, and the buffering listener removes
        // itself when buffering reaches 100 percent, so no further updates arrive.
        videoView.setPlayerInitializeCallback(new IxmeRioFilterVideoPlayerGLSurfaceView.PlayerInitializeCallback() {
            @Override
            public void initPlayer(final MediaPlayer mediaPlayer) {

                if (listener != null) {
                    listener.onPrepare();
                }

                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        if (percent == 100) {
                            mediaPlayer.setOnBufferingUpdateListener(null);
                        }
                    }
                });

            }
        });

        cropView = rootView.findViewById(R.id.cropView);

        cropView.setInitialAttributeValues(mGuidelines, mFixAspectRatio, mAspectRatioX, mAspectRatioY);

        // Tapping the crop overlay toggles playback.
        cropView.setListener(() -> {

            // Taps before the player exists are ignored.
            if(videoView.getPlayer() == null){
                return;
            }

            if (videoView.getPlayer().isPlaying()) {
                mPlayButtonView.setVisibility(VISIBLE);

                if (listener != null) {
                    listener.onPauseVideo();
                } else {
                    pauseVideo();
                }
            } else {
                mPlayButtonView.setVisibility(GONE);

                if (listener != null) {
                    listener.onPlayVideo();
                } else {
                    playVideo();
                }
            }

        });

        // Assigned after the overlay listener is registered; the lambda reads the field only when
        // tapped, so it is set by then.
        mPlayButtonView = rootView.findViewById(R.id.playIndicatorView);
        backgroundView = rootView.findViewById(R.id.videoBackgroundView);

        // The editor-wide aspect ratio overrides the XML values passed to
        // setInitialAttributeValues above.
        setFixedAspectRatio(IxmeRioShortformEditor.data.aspectRatio.isFixed);
        setAspectRatio(IxmeRioShortformEditor.data.aspectRatio.getWidth(), IxmeRioShortformEditor.data.aspectRatio.getHeight());
    }

    /**
     * Fits the video into w by h while keeping its ratio, with width and height swapped for 90 or
     * 270 degree rotation. Example: an unrotated 1920x1080 video in a 1080x1920 view gives 1080
     * wide and 1080*1080/1920 = 607 high.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        ViewGroup.LayoutParams params = getLayoutParams();

        if (mVideoRotationDegrees == 90 || mVideoRotationDegrees == 270) {
            if (mVideoWidth >= mVideoHeight) {
                params.width = (int) (h * (1f * mVideoHeight / mVideoWidth));
                params.height = h;
            } else {
                params.width = w;
                params.height = (int)(w * (1F * mVideoWidth / mVideoHeight));
            }
        } else {
            if (mVideoWidth >= mVideoHeight) {
                params.width = w;
                params.height = (int)(w * (1f * mVideoHeight / mVideoWidth));
            } else {
                params.width = (int) (h * (1f * mVideoWidth / mVideoHeight));
                params.height = h;
            }
        }

        // Caps the width at the screen width. Example: a computed width of 1440 on a 1080-pixel
        // screen gives scale 0.75, so both sides shrink by the same factor and the ratio is kept.
        int targetWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        float scale = (float)targetWidth / (float)params.width;

        if(params.width > targetWidth){
            params.width = Math.round(params.width * scale);
            params.height = Math.round(params.height * scale);
        }

        setLayoutParams(params);
        // The overlay bounds match the new size, so crop edges stay on the scaled video.
        Rect bitmapRect = new Rect(0, 0, params.width, params.height);
        cropView.setBitmapRect(bitmapRect);
        cropView.resetCropOverlayView();

        // If a rotated video is laid out in a view taller than wide, the stored size is swapped
        // and the rotation cleared. From then on, onSizeChanged and getCropRect treat the video as
        // upright with the swapped dimensions.
        if ((mVideoRotationDegrees == 90 || mVideoRotationDegrees == 270) && getWidth() < getHeight()) {
            int temp = mVideoWidth;
            mVideoRotationDegrees = 0;
            mVideoWidth = mVideoHeight;
            mVideoHeight = temp;
        }
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    public void setVideoUri(@Nullable Uri uri) {
        if (uri == null) {
            return;
        }

        // The prepared callback does nothing; completion notifies both listeners, and a failure
        // reports error 9800 with the player's what and extra codes, then returns true.
        videoView.setVideoUri(uri,new IxmeRioFilterVideoPlayerGLSurfaceView.PlayPreparedCallback() {
            @Override
            public void playPrepared(MediaPlayer mp) {

            }
        },new IxmeRioFilterVideoPlayerGLSurfaceView.PlayCompletionCallback() {
            @Override
            public void playComplete(MediaPlayer mp) {
                if (listener != null) {
                    listener.onComplete();
                }
                if (playbackListener != null) {
                    playbackListener.onPlaybackStateEnded();
                }
            }

            @Override
            public boolean playFailed(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    listener.onError(new IxmeRioCommonError(9800, getContext().getString(R.string.ixmerio_common_failed_player) + " what : " + what + " extra : " + extra, null));
                }
                return true;
            }
        });
    }

    public void playVideo() {

        // The indicator is hidden even when there is no player yet.
        mPlayButtonView.setVisibility(INVISIBLE);

        if(videoView.getPlayer() == null){
            return;
        }

        boolean isPlaying = videoView.getPlayer().isPlaying();
        if (isPlaying) {
            return;
        }

        // Restarts from the window's start if the last position is within 300 ms of its end.
        // Example: left 2000, right 10000, last 9800 gives 200 < 300, so it seeks to 2000. seekTo
        // also updates lastPosition.
        if (this.rightProgress - this.lastPosition < 300) {
            this.seekTo(this.leftProgress);
        }

        videoView.getPlayer().start();
        // Starts progress polling, which stops itself once the player is no longer playing.
        videoHandler.post(mVideoRunnable);

    }

    public void pauseVideo() {

        mPlayButtonView.setVisibility(VISIBLE);

        if(videoView.getPlayer() == null){
            return;
        }

        boolean isPlaying = videoView.getPlayer().isPlaying();
        if (!isPlaying) {
            return;
        }

        videoView.getPlayer().pause();
        // Stops polling so no progress is reported while paused.
        videoHandler.removeCallbacks(mVideoRunnable);
    }

    /**
     * Polls every 100 ms while playing; when the player stops, for example at completion, it
     * returns without reposting and the loop ends.
     */
    Runnable mVideoRunnable = new Runnable() {
        @Override
        public void run() {

            if(videoView.getPlayer() == null){
                return;
            }

            boolean isPlaying = videoView.getPlayer().isPlaying();
            if (!isPlaying) {
                return;
            }

            lastPosition = videoView.getPlayer().getCurrentPosition();

            if (listener != null) {
                listener.onProgress(videoView.getPlayer().getCurrentPosition());
            }

            videoHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Callbacks are removed before release so the runnable does not query a released player.
        videoHandler.removeCallbacks(mVideoRunnable);
        videoView.release();
        videoView = null;
    }
    /**
     * The handler is bound to the main looper, so the runnable runs on the UI thread alongside the
     * view calls.
     */
    private final Handler videoHandler = new Handler(Looper.getMainLooper());

    /**
     * Converts the overlay's static edge coordinates, given in view pixels, to video pixels. The
     * returned Rect's right and bottom hold width and height, not coordinates. Example, unrotated:
     * a 1920-wide video in a 1080-wide view with the left edge at 270 gives 1920*270/1080 = 480.
     */
    public Rect getCropRect() {
        float left = IxmeRioEdge.LEFT.getCoordinate(), top = IxmeRioEdge.TOP.getCoordinate(), right = IxmeRioEdge.RIGHT.getCoordinate(), bottom = IxmeRioEdge.BOTTOM.getCoordinate();
        Rect rect = new Rect();
        // With rotation the view axes are swapped, so vertical view edges map to the video's x
        // axis; at 90 degrees x is measured back from the bottom edge. Example: width 1920, view
        // height 1080, bottom 810 gives 1920 - 1440 = 480.
        if (mVideoRotationDegrees == 90 || mVideoRotationDegrees == 270) {
            if (mVideoRotationDegrees == 90) {
                rect.left = mVideoWidth - (int) (mVideoWidth * bottom / this.getHeight());
                rect.right = mVideoWidth - (int) (mVideoWidth * top / this.getHeight());
                rect.top = (int) (mVideoHeight * left / this.getWidth());
                rect.bottom = (int) (mVideoHeight * right / this.getWidth());
            } else {
                rect.left = (int) (mVideoWidth * top / this.getHeight());
                rect.right = (int) (mVideoWidth * bottom / this.getHeight());
                rect.top = mVideoHeight - (int) (mVideoHeight * right / this.getWidth());
                rect.bottom = mVideoHeight - (int) (mVideoHeight * left / this.getWidth());
            }
            // Turns the coordinates into extents: right receives the vertical span and bottom the
            // horizontal span, matching the rotated display.
            int width = rect.right;
            rect.right = rect.bottom - rect.top;
            rect.bottom = width - rect.left;
        } else {
            rect.left = (int) (mVideoWidth * left / this.getWidth());
            rect.right = (int) (mVideoWidth * right / this.getWidth());
            rect.top = (int) (mVideoHeight * top / this.getHeight());
            rect.bottom = (int) (mVideoHeight * bottom / this.getHeight());
            // Turns right and bottom into width and height.
            rect.right -= rect.left;
            rect.bottom -= rect.top;
        }
        return rect;
    }

    public IxmeRioCropArea getCropArea() {
        Rect rect = getCropRect();
        // The crop area is built from left, top, width and height in video pixels.
        return new IxmeRioCropArea(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Set fixed or free aspect ratio for crop bounds.
     *
     * @param isFixed fix or not
     */
    public void setFixedAspectRatio(boolean isFixed) {
        cropView.setFixedAspectRatio(isFixed);
    }

    /**
     * Sets aspect ratio X and Y of the crop bounds.<br/>
     * <br/>
     * <b>NOTE:</b> in order for aspect ratio changes to have effect, call {@link #setFixedAspectRatio(boolean)}<br/>
     * with <b>true</b> or enable fixAspectRatio in XML.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;

        cropView.setAspectRatioX(mAspectRatioX);
        cropView.setAspectRatioY(mAspectRatioY);
    }

    /**
     * Set initial video bounds.
     *
     * @param videoWidth        width of video being cropped
     * @param videoHeight       height of video being cropped
     * @param degreesRotated    degrees rotated
     */
    public void initBounds(int videoWidth, int videoHeight, int degreesRotated) {
        // Must be called before the view is laid out; onSizeChanged reads these values.
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        this.mVideoRotationDegrees = degreesRotated;
    }

    /**
     * Listener which receives player preparation, progress, play/pause requests and completion.
     *
     * @param listener Listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Listener which receives the end of playback for the editor screen.
     */
    public void setListener(IxmeRioCropVideoViewListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public IxmeRioFilterVideoPlayerGLSurfaceView getVideoView (){
        return this.videoView;
    }

    public void seekTo(long position) {

        if(videoView.getPlayer() == null){
            return;
        }

        // Repeated seeks to the same position are skipped; both this view's and the surface's
        // lastPosition are then updated.
        if (this.lastPosition == position) return;

        videoView.lastPosition = position;

        this.lastPosition = position;

        // On API 26 and later, SEEK_CLOSEST seeks to the exact frame; older versions use the plain
        // seekTo. The position is cast to int milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.getPlayer().seekTo((int) position, MediaPlayer.SEEK_CLOSEST);
        } else {
            videoView.getPlayer().seekTo((int) position);
        }
    }

    /**
     * Seeks directly, without touching lastPosition, so the equality check in seekTo cannot skip
     * it; the filter setters call it while paused.
     */
    public void seeToCurrentPosition() {

        if(videoView.getPlayer() == null){
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.getPlayer().seekTo((int) getCurrentPosition(), MediaPlayer.SEEK_CLOSEST);
        } else {
            videoView.getPlayer().seekTo((int) getCurrentPosition());
        }
    }

    public long getCurrentPosition() {

        if(videoView.getPlayer() == null){
            return 0;
        }

        return videoView.getPlayer().getCurrentPosition();
    }

    /**
     * Returns false rather than null when there is no player.
     */
    public Boolean isPlaying(){

        if(videoView.getPlayer() == null){
            return false;
        }

        return videoView.getPlayer().isPlaying();
    }


    /**
     * PlaybackParams needs API 23; on older versions, and without a player, the call is ignored.
     */
    public void setPlaybackRate(@FloatRange(from = 0.5, to = 2.0) float speed){

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return;
        }

        if(videoView.getPlayer() == null){
            return;
        }

        try {
            PlaybackParams params = new PlaybackParams();
            params.setSpeed(speed);
            videoView.getPlayer().setPlaybackParams(params);
        } catch (Exception e) {
            // Speed change rejected by the player; keep the current speed.
        }
    }


    public void setVolume(@FloatRange(from = 0.0, to = 1.0) float volume){

        if(videoView.getPlayer() == null){
            return;
        }

        // The same volume is applied to both channels.
        videoView.getPlayer().setVolume(volume, volume);

    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling also applies to the overlay and the play indicator.
        cropView.setEnabled(enabled);
        mPlayButtonView.setEnabled(enabled);
    }

    public void setFilterWithConfig(@NonNull String filterConfig) {
        videoView.setFilterWithConfig(filterConfig);
        if(videoView.getPlayer() == null){
            return;
        }
        if(!videoView.getPlayer().isPlaying()){
            seeToCurrentPosition();
        }
    }

    public void setFilterIntensity(@FloatRange(from = 0.0, to = 1.0) float intensity) {
        videoView.setFilterIntensity(intensity);

        if(videoView.getPlayer() == null){
            return;
        }

        if(!videoView.getPlayer().isPlaying()){
            seeToCurrentPosition();
        }

    }
    /**
     * A null bitmap leaves the current background unchanged. Rounded corners are applied only when
     * the editor's configured player radius is positive.
     */
    public void setBackgroundView(@Nullable Bitmap bitmap) {
        if (bitmap == null) return;

        RequestOptions options;

        int radius = (int)IxmeRioVideoEditor.customizeData.mainData.getVideoPlayerRadius();

        if (radius > 0) {
            options =
                    new RequestOptions()
                            .transform(new RoundedCorners(radius));
        } else {
            options =
                    new RequestOptions()
                            .dontTransform();
        }

        Glide.with(this).load(bitmap).apply(options).into(backgroundView);
    }

    /**
     * With isInvisible the play indicator stays hidden, as after playVideo().
     */
    public void playVideo(boolean isInvisible) {
        // isInvisible is ignored; playVideo already hides the indicator.
        playVideo();
    }

    /**
     * With isInvisible the play indicator is not shown for the pause.
     */
    public void pauseVideo(boolean isInvisible) {
        // pauseVideo shows the indicator first, so this hides it again afterwards.
        pauseVideo();
        if (isInvisible) mPlayButtonView.setVisibility(INVISIBLE);
    }

    public void initializePlaybackRate() {
        setPlaybackRate(1f);
    }

    public void initializeVolume() {
        setVolume(1f);
    }

    public void setCropViewEnabled(boolean enabled) {
        cropView.setEnabledCrop(enabled);
    }

    /**
     * INVISIBLE keeps the overlay's layout space, unlike GONE.
     */
    public void setCropViewVisible(boolean visible) {
        if(visible)
            cropView.setVisibility(View.VISIBLE);
        else
            cropView.setVisibility(View.INVISIBLE);
    }

    public void setCropColor(@ColorInt int color) {
        cropView.setCropColor(color);
    }

    public void initializeFilter() {
        // An empty config and intensity 1 go through the setters above, so a paused frame is
        // re-sought as well.
        setFilterWithConfig("");
        setFilterIntensity(1);
    }

    public void resetCropOverlayView() {
        cropView.resetCropOverlayView();
    }

    @NonNull
    public View getPlayButtonView() {
        return mPlayButtonView;
    }
}
