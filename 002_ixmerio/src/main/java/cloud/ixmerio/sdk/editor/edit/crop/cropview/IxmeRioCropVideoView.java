/*
 * A video crop view built on ConstraintLayout: it inflates a layout with a GL video player
 * surface, a fallback background image and a crop overlay, and links playback to the crop
 * geometry. The constructors read the styled attributes and then call init. init wires the
 * player-ready callback, a play/pause toggle shared by this layout and the crop overlay, and the
 * two indicator images. onSizeChanged and getCropRect both scale by the size and rotation given to
 * initBounds, so that call has to come before the view is sized. While the video plays, a
 * main-looper handler polls the position every 100 ms into lastPosition and listener.onProgress.
 * playVideo then compares lastPosition with rightProgress to decide whether to restart from
 * leftProgress.
 */
package cloud.ixmerio.sdk.editor.edit.crop.cropview;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import cloud.ixmerio.sdk.R;
import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.common.extension.ViewExtensionKt;
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditorAspectRatio;
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor;
import cloud.ixmerio.sdk.filter.view.IxmeRioFilterVideoPlayerGLSurfaceView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.atomic.AtomicBoolean;

public class IxmeRioCropVideoView extends ConstraintLayout {
  private ImageView backgroundView;
  private IxmeRioFilterVideoPlayerGLSurfaceView videoView;
  private IxmeRioCropView cropView;
  private ImageView playButtonView;
  private ImageView pauseButtonView;
  /**
   * Crop defaults. The XML constructor can replace them, init passes them to the crop view, and
   * setAspectRatio changes the ratio later.
   */
  private int guidelines = 1;
  private boolean fixAspectRatio = false;
  private int aspectRatioX = 1;
  private int aspectRatioY = 1;
  /**
   * Ensures the crop aspect ratio is set from the player-ready callback only the first time it
   * fires.
   */
  private AtomicBoolean isInitLock = new AtomicBoolean(false);

  /**
   * Source frame size and rotation in degrees, set by initBounds; onSizeChanged may swap the size
   * and clear the rotation.
   */
  private int videoWidth;
  private int videoHeight;
  private int videoRotationDegrees;

  private Listener listener = null;
  /**
   * Last known playback position in milliseconds. The poller and seekTo update it; seekTo uses it
   * to skip repeated seeks, and playVideo uses it to detect the end of the trim range.
   */
  private long lastPosition = 0;
  /**
   * Trim bounds in milliseconds, set directly by callers and read by playVideo.
   */
  public long leftProgress = 0;
  public long rightProgress = 0;

  public IxmeRioCropVideoView(Context context) {
    super(context);

    init(context);
  }

  public IxmeRioCropVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The TypedArray is recycled in finally, so it is released even if one of the reads throws.
    TypedArray ta =
        context.obtainStyledAttributes(attrs, R.styleable.CropVideoView, 0, 0);
    try {
      guidelines =
          ta.getInteger(
              R.styleable.CropVideoView_guidelines_ixmerio, 1);
      fixAspectRatio = ta.getBoolean(R.styleable.CropVideoView_fixAspectRatio_ixmerio, false);
      aspectRatioX = ta.getInteger(R.styleable.CropVideoView_aspectRatioX_ixmerio, 1);
      aspectRatioY = ta.getInteger(R.styleable.CropVideoView_aspectRatioY_ixmerio, 1);
    } finally {
      ta.recycle();
    }

    // init runs after the attributes are read, so the crop view receives the XML values rather
    // than the field defaults.
    init(context);
  }

  private void init(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);

    // attachToRoot is true, so the inflated children are added to this layout and the lookups
    // below search it.
    View view = inflater.inflate(R.layout.view_editor_crop_video_ixmerio, this, true);
    videoView = view.findViewById(R.id.videoGLSurfaceView);
    backgroundView = view.findViewById(R.id.videoBackgroundView);
    ViewExtensionKt.setCornerRounded(videoView, IxmeRioVideoEditor.customizeData.mainData.getVideoPlayerRadius());

    // onPrepare fires every time the player initializes, but the aspect ratio is applied only
    // once.
    videoView.setPlayerInitializeCallback(
        player -> {
          if (listener != null) listener.onPrepare();

          // getAndSet returns false only on the first call, so a ratio set later by callers is not
          // overwritten when the player re-initializes.
          if (!isInitLock.getAndSet(true)) {
            IxmeRioShortformEditorAspectRatio ratio = IxmeRioVideoEditor.data.aspectRatio;
            // With a fixed editor ratio, that ratio is used; otherwise the player's native size is
            // used, e.g. a 1920x1080 clip gives 1920:1080.
            if (ratio.isFixed) {
              setAspectRatio(ratio.getWidth(), IxmeRioVideoEditor.data.aspectRatio.getHeight());
            }
            else {
              setAspectRatio(player.getVideoWidth(), player.getVideoHeight());
            }
          }

          // The buffering listener removes itself once buffering reports 100 percent.
          player.setOnBufferingUpdateListener(
              (mp, percent) -> {
                if (percent == 100) player.setOnBufferingUpdateListener(null);
              });
        });

    cropView = view.findViewById(R.id.cropView);
    cropView.setInitialAttributeValues(guidelines, fixAspectRatio, aspectRatioX, aspectRatioY);

    // Toggle shared by tap handling and the crop overlay. When playing, it fades in the play
    // indicator, hides the pause indicator and pauses. Otherwise it shows the pause indicator,
    // fades it out after 3 s and plays. The indicator fields are assigned later in init; the
    // lambda reads them only when it runs.
    Runnable runnable =
        () -> {
          try {
            if (videoView.getPlayer() == null) {
              return;
            }
            if (videoView.getPlayer().isPlaying()) {
              playButtonView.clearAnimation();
              playButtonView.setVisibility(View.VISIBLE);

              Animation alpha = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_in);
              alpha.setDuration(200);
              playButtonView.startAnimation(alpha);

              pauseButtonView.clearAnimation();
              pauseButtonView.setVisibility(View.INVISIBLE);

              // When a listener is set, it receives the play or pause request instead; the view
              // itself only updates the indicators.
              if(listener != null)
                listener.onPauseVideo();
              else
                pauseVideo();
            } else {
              playButtonView.setVisibility(View.GONE);

              pauseButtonView.clearAnimation();
              pauseButtonView.setVisibility(View.VISIBLE);

              Animation alpha = AnimationUtils.loadAnimation(context, R.anim.ixmerio_fade_out);
              alpha.setDuration(200);
              // The 3000 ms start offset keeps the pause indicator visible for 3 s before the 200
              // ms fade.
              alpha.setStartOffset(3000);
              alpha.setAnimationListener(
                  new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                      // The indicator is hidden at the end of the fade only when the context is an
                      // Activity, because runOnUiThread belongs to Activity.
                      if (getContext() instanceof Activity) {
                        Activity activity = (Activity) getContext();
                        activity.runOnUiThread(
                            () -> {
                              if (pauseButtonView != null) pauseButtonView.setVisibility(View.INVISIBLE);
                            });
                      }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                  });
              pauseButtonView.setAnimation(alpha);

              if(listener != null)
                listener.onPlayVideo();
              else
                playVideo();
            }
          } catch (Exception ignored) {
          }
        };

    // The crop overlay is given the same toggle as its listener.
    cropView.setListener(runnable::run);

    this.setOnClickListener(
        v -> {
          // A tap on the whole layout toggles playback only while the crop overlay is INVISIBLE or
          // GONE.
          if (cropView.getVisibility() != View.VISIBLE) {
            runnable.run();
          }
        });

    playButtonView = view.findViewById(R.id.playIndicatorView);
    playButtonView.setImageResource(IxmeRioVideoEditor.customizeData.mainData.playButtonRes);

    pauseButtonView = view.findViewById(R.id.pauseIndicatorView);
    pauseButtonView.setImageResource(IxmeRioVideoEditor.customizeData.mainData.pauseButtonRes);

    // The editor's fixed-ratio flag is applied last, so it overrides the XML fixAspectRatio passed
    // above.
    setFixedAspectRatio(IxmeRioVideoEditor.data.aspectRatio.isFixed);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

    if (videoRotationDegrees == 90 || videoRotationDegrees == 270) {
      if (videoWidth < videoHeight) {
        layoutParams.width = w;
        layoutParams.height = (int) (w * (videoWidth * 1.f / videoHeight));
      } else {
        layoutParams.width = (int) (h * (videoHeight * 1.f / videoWidth));
        layoutParams.height = h;
      }
    } else {
      if (videoWidth < videoHeight) {
        layoutParams.width = (int) (h * (videoWidth * 1.f / videoHeight));
        layoutParams.height = h;
      } else {
        layoutParams.width = w;
        layoutParams.height = (int) (w * (videoHeight * 1.f / videoWidth));
      }
    }

    int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

    // Clamps to the screen width and scales both sides by the same factor: a width of 1200 on a
    // 1080 px screen gives a factor of 0.9, so a height of 800 becomes 720.
    if (layoutParams.width > screenWidth) {
      float ratio = screenWidth / (float)layoutParams.width;

      layoutParams.width = Math.round(layoutParams.width * ratio);
      layoutParams.height = Math.round(layoutParams.height * ratio);
    }

    setLayoutParams(layoutParams);


    // The crop bounds span the whole computed area in view pixels, and the overlay is reset to
    // them.
    Rect bitmapRect = new Rect(0, 0, layoutParams.width, layoutParams.height);
    cropView.setBitmapRect(bitmapRect);
    cropView.resetCropOverlayView();

    // Once a 90/270 video is laid out taller than wide, its size is swapped and its rotation
    // cleared. Later sizing and getCropRect then treat it as an unrotated frame with the displayed
    // dimensions.
    if ((videoRotationDegrees == 90 || videoRotationDegrees == 270) && getWidth() < getHeight()) {
      int tempWidth = videoWidth;
      videoRotationDegrees = 0;
      videoWidth = videoHeight;
      videoHeight = tempWidth;
    }
  }

  /**
   * A null bitmap is ignored. The editor's player radius is truncated to an int, and a radius of 0
   * or less loads the image untransformed.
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
   * A null uri is ignored. Otherwise the surface is shown and the fallback background hidden until
   * playback fails.
   */
  public void setVideoUri(@Nullable Uri uri) {
    if (uri == null) return;

    backgroundView.setVisibility(View.GONE);
    videoView.setAlpha(1.f);

    videoView.setVideoUri(
        uri,
        mediaPlayer -> {},
        new IxmeRioFilterVideoPlayerGLSurfaceView.PlayCompletionCallback() {
          @Override
          public void playComplete(MediaPlayer mediaPlayer) {
            if (listener != null) listener.onComplete();
          }

          @Override
          public boolean playFailed(MediaPlayer mediaPlayer, int what, int extra) {
            // On failure the background image comes back, the surface becomes transparent, and
            // error 9800 is reported with the player's what and extra codes.
            backgroundView.setVisibility(View.VISIBLE);
            videoView.setAlpha(0f);

            if (listener != null)
              listener.onError(new IxmeRioCommonError(9800, getContext().getString(R.string.ixmerio_common_failed_player) + " what : " + what + " extra : " + extra, null));
            return true;
          }
        });
  }

  public void playVideo() {
    playVideo(false);
  }

  /**
   * isInvisible true skips the pause-indicator animation; the play indicator is hidden either way.
   */
  public void playVideo(boolean isInvisible) {
    playButtonView.setVisibility(View.INVISIBLE);

    if(!isInvisible) {
      pauseButtonView.clearAnimation();
      pauseButtonView.setVisibility(View.VISIBLE);

      Animation alpha =
              AnimationUtils.loadAnimation(getContext(), R.anim.ixmerio_fade_out);
      alpha.setDuration(200);
      alpha.setStartOffset(3000);
      alpha.setAnimationListener(
              new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                  if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.runOnUiThread(
                            () -> {
                              if (pauseButtonView != null) pauseButtonView.setVisibility(View.INVISIBLE);
                            });
                  }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
              });
      pauseButtonView.setAnimation(alpha);
    }

    try {
      if (videoView.getPlayer() == null) return;
      if (videoView.getPlayer().isPlaying()) return;
      // Restarts from the left trim bound when within 300 ms of the right one. With rightProgress
      // 10000 and lastPosition 9800, the gap is 200, so it seeks to leftProgress before starting.
      if (rightProgress - lastPosition < 300) {
        seekTo(leftProgress);
      }
      videoView.getPlayer().start();
    } catch (Exception ignored) {
      return;
    }
    // The poller is posted only after start() succeeds. The early return when already playing
    // keeps a second polling chain from starting.
    videoHandler.post(mVideoRunnable);
  }

  public void pauseVideo() {
    pauseVideo(false);
  }

  public void pauseVideo(boolean isInvisible) {
    if(!isInvisible) {
      playButtonView.clearAnimation();
      playButtonView.setVisibility(View.VISIBLE);

      Animation alpha =
              AnimationUtils.loadAnimation(getContext(), R.anim.ixmerio_fade_in);
      alpha.setDuration(200);
      playButtonView.startAnimation(alpha);
    }

    // When isInvisible is true, the play indicator is left unchanged, but any pending
    // pause-indicator fade is always cleared.
    pauseButtonView.clearAnimation();

    try {
      if (videoView.getPlayer() == null) return;
      if (!videoView.getPlayer().isPlaying()) return;
      videoView.getPlayer().pause();
    } catch (Exception ignored) {
      return;
    }
    // Stops polling after an actual pause. If the player was already stopped, the poller ends
    // itself at its isPlaying check.
    videoHandler.removeCallbacks(mVideoRunnable);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // After this, videoView is null. The try blocks in the playback methods catch the resulting
    // exception and return early or with defaults.
    videoView.release();
    videoView = null;
  }


  /**
   * Records the position and reschedules itself every 100 ms. It stops rescheduling as soon as the
   * player is missing or not playing.
   */
  Runnable mVideoRunnable =
      new Runnable() {
        @Override
        public void run() {
          try {
            if (videoView.getPlayer() == null) {
              return;
            }
            if (!videoView.getPlayer().isPlaying()) {
              return;
            }
            lastPosition = videoView.getPlayer().getCurrentPosition();
            videoHandler.postDelayed(this, 100);
            if (listener != null) listener.onProgress(videoView.getPlayer().getCurrentPosition());
          } catch (Exception e) {

          }

        }
      };

  /**
   * Bound to the main looper, so polling and listener.onProgress run on the UI thread.
   */
  private final Handler videoHandler = new Handler(Looper.getMainLooper());

  /**
   * Converts the static edge coordinates, in view pixels, to video pixels; right and bottom of the
   * result hold width and height. Example with rotation 0: a 1920x1080 video in a 960x540 view,
   * with edges at 96, 54, 576 and 324, gives left 192, top 108, width 960 and height 540.
   */
  public Rect getCropRect() {
    float registerLeft = IxmeRioEdge.LEFT.getCoordinate();
    float registerTop = IxmeRioEdge.TOP.getCoordinate();
    float registerRight = IxmeRioEdge.RIGHT.getCoordinate();
    float registerBottom = IxmeRioEdge.BOTTOM.getCoordinate();

    Rect rect = new Rect();

    if (videoRotationDegrees == 90 || videoRotationDegrees == 270) {
      // With rotation 90, view y maps to video x mirrored from the right edge, and view x maps to
      // video y. With rotation 270, view x maps to video y mirrored from the bottom.
      if (videoRotationDegrees == 90) {
        rect.left = videoWidth - (int) (registerBottom * videoWidth / getHeight());
        rect.right = videoWidth - (int) (registerTop * videoWidth / getHeight());
        rect.top = (int) (registerLeft * videoHeight / getWidth());
        rect.bottom = (int) (registerRight * videoHeight / getWidth());
      } else {
        rect.left = (int) (registerTop * videoWidth / getHeight());
        rect.right = (int) (registerBottom * videoWidth / getHeight());
        rect.top = videoHeight - (int) (registerRight * videoHeight / getWidth());
        rect.bottom = videoHeight - (int) (registerLeft * videoHeight / getWidth());
      }

      // For the rotated cases, width takes the video-y span and height takes the video-x span, so
      // the size follows the displayed orientation.
      int originRight = rect.right;
      rect.right = rect.bottom - rect.top;
      rect.bottom = originRight - rect.left;
    } else {
      rect.left = (int) (registerLeft * videoWidth / getWidth());
      rect.right = (int) (registerRight * videoWidth / getWidth());
      rect.top = (int) (registerTop * videoHeight / getHeight());
      rect.bottom = (int) (registerBottom * videoHeight / getHeight());

      rect.right = rect.right - rect.left;
      rect.bottom = rect.bottom - rect.top;
    }

    return rect;
  }

  /**
   * IxmeRioCropArea receives left, top, width and height, in that order.
   */
  public IxmeRioCropArea getCropArea() {
    // The rect's right and bottom already hold width and height.
    Rect rect = getCropRect();

    return new IxmeRioCropArea(rect.left, rect.top, rect.right, rect.bottom);
  }
  public void setFixedAspectRatio(boolean fixAspectRatio) {
    cropView.setFixedAspectRatio(fixAspectRatio);
  }

  /**
   * Stores the ratio and forwards it to the crop overlay; init calls it with the editor's ratio or
   * the player's native size.
   */
  public void setAspectRatio(int width, int height) {
    aspectRatioX = width;
    aspectRatioY = height;

    cropView.setAspectRatioX(aspectRatioX);
    cropView.setAspectRatioY(aspectRatioY);
  }

  /**
   * Must run before the view is sized. Without it both sizes are 0, and the 0/0 ratio in
   * onSizeChanged casts to a height of 0.
   */
  public void initBounds(int width, int height, int videoRotationDegrees) {
    this.videoWidth = width;
    this.videoHeight = height;
    this.videoRotationDegrees = videoRotationDegrees;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public interface Listener {
    void onPrepare();

    void onProgress(long position);

    void onPlayVideo();

    void onPauseVideo();

    void onComplete();

    void onError(IxmeRioCommonError error);
  }

  public IxmeRioFilterVideoPlayerGLSurfaceView getVideoView() {
    return videoView;
  }

  /**
   * A position equal to lastPosition is skipped. Both this view's and the surface's lastPosition
   * are updated. From API 26, SEEK_CLOSEST is used; below that, the int-only seekTo is used. The
   * position is narrowed to int milliseconds.
   */
  public void seekTo(long position) {
    try {
      if (videoView.getPlayer() == null) return;
      if (lastPosition == position) return;
      videoView.lastPosition = position;
      lastPosition = position;

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        videoView.getPlayer().seekTo((int) position);
      } else {
        videoView.getPlayer().seekTo((int) position, MediaPlayer.SEEK_CLOSEST);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Re-seeks to the current position; the filter setters call it while paused.
   */
  public void seeToCurrentPosition() {
    try {
      if (videoView.getPlayer() == null) return;

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        videoView.getPlayer().seekTo((int) getCurrentPosition());
      } else {
        videoView.getPlayer().seekTo((int) getCurrentPosition(), MediaPlayer.SEEK_CLOSEST);
      }
    } catch (Exception e) {

    }
  }

  /**
   * Returns 0 when there is no player or the call throws.
   */
  public long getCurrentPosition() {
    try {
      if (videoView.getPlayer() == null) return 0;
      return videoView.getPlayer().getCurrentPosition();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Returns false when there is no player or the call throws.
   */
  public Boolean isPlaying() {
    try {
      if (videoView.getPlayer() == null) return false;
      return videoView.getPlayer().isPlaying();
    } catch (Exception e) {
      return false;
    }
  }

  public void initializePlaybackRate() {
    setPlaybackRate(1f);
  }

  /**
   * Does nothing below API 23, where PlaybackParams is unavailable. The 0.5 to 2.0 range comes
   * only from the annotation and is not checked.
   */
  public void setPlaybackRate(@FloatRange(from = 0.5, to = 2.0) float playbackRate) {
    try {
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return;
      if (videoView.getPlayer() == null) return;
      PlaybackParams playbackParams = new PlaybackParams();
      playbackParams.setSpeed(playbackRate);
      videoView.getPlayer().setPlaybackParams(playbackParams);
    } catch (Exception e) {

    }
  }

  public void initializeVolume() {
    setVolume(1f);
  }

  public void setVolume(@FloatRange(from = 0, to = 1) float volume) {
    try {
      if (videoView.getPlayer() == null) return;
      // The same volume is applied to both channels.
      videoView.getPlayer().setVolume(volume, volume);
    } catch (Exception ignored) {
    }
  }

  /**
   * Unlike setCropViewEnabled, this also changes the enabled state of the layout itself.
   */
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    cropView.setEnabledCrop(enabled);
  }

  public void setCropViewEnabled(boolean enabled) {
    cropView.setEnabledCrop(enabled);
  }

  /**
   * Hiding uses INVISIBLE, which keeps the overlay's layout space and lets the layout-wide tap
   * toggle take effect.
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

  /**
   * Resets by passing an empty config name and an intensity of 1.
   */
  public void initializeFilter() {
    setFilterWithConfig("");
    setFilterIntensity(1);
  }

  /**
   * The filter reaches the surface even without a player. When paused, the current position is
   * re-seeked.
   */
  public void setFilterWithConfig(@NonNull String modelName) {
    videoView.setFilterWithConfig(modelName);

    if (videoView.getPlayer() == null) return;
    if (!isPlaying()) {
      seeToCurrentPosition();
    }
  }

  /**
   * Same pattern as setFilterWithConfig: the intensity is applied first, then the position is
   * re-seeked if paused.
   */
  public void setFilterIntensity(@FloatRange(from = 0, to = 1) float intensity) {
    videoView.setFilterIntensity(intensity);

    if (videoView.getPlayer() == null) return;
    if (!isPlaying()) {
      seeToCurrentPosition();
    }
  }

  public void resetCropOverlayView() {
    cropView.resetCropOverlayView();
  }
}
