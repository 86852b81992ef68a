/*
 * Declares the callbacks an implementation must provide to react to player commands:
 * configuration, sound and vibration, video position and playback, navigation, coupons, sharing,
 * campaign status and errors. Every method is abstract, so an implementer has to supply all of
 * them. Payloads arrive either already parsed as JSONObject or JSONArray, or as raw strings that
 * the implementer parses.
 */
package cloud.ixmerio.sdk;

import android.content.Context;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public interface IxmeRioAppInterfaceListener {
    @NotNull
    String getLibraryVersionName();
    /**
     * A Kotlin function type, so Java code calls invoke with a string and must return
     * Unit.INSTANCE.
     */
    @NotNull
    Function1<String, Unit> getWebLogCallback();
    void onReceivedCommand(@NotNull Context mContext, @NotNull String command, @NotNull JSONObject jsonObject);
    void onSuccessCampaignJoin();
    void willRedirectCampaign(@NotNull String campaignKey);
    void showNativeDebug();
    void onConfigReceived(@NotNull String jsonString);
    void vibrate(@NotNull String vibrateModeName);
    void setSounds(@NotNull Context mContext, @NotNull JSONArray jsonArray);
    /**
     * The loop status comes as a string, not a boolean, so the implementer has to convert it.
     */
    void playSound(@NotNull String soundName, @NotNull String loopStatusString);
    void stopSound(@NotNull String soundName);
    void openDeeplink(@NotNull Uri uri);
    void setVideoPosition(int x, int y, int width, int height, boolean expanded);
    void setScreenOrientation(@NotNull String orientation);
    void onChangedVideoExpanded(boolean expanded);
    void videoInitialized();
    /**
     * Nullable, unlike most parameters here, so the implementer must handle a missing url;
     * setLiveStreamUrl, navigation and downloadCoupon are nullable in the same way.
     */
    void posterImageDownload(@Nullable String url);
    void setLiveStreamUrl(@Nullable String url);
    void playVideoByWeb();
    void pause();
    void reloadVideo();
    void navigation(@Nullable String url);
    void downloadCoupon(@Nullable String couponCode);
    void close();
    void setSwipeDown(boolean value);
    void setReplayVideoSize(int width, int height);
    void setIsPlayingVideo(boolean isPlaying);
    void seekTo(float value);
    void onPIPClicked();
    void onChatClicked();
    void written(int currentMessageLength);
    void setConfiguration(@NotNull String configJsonString);
    void onShareClicked(@NotNull String url);
    void customAction(@NotNull String jsonString);
    void onCampaignStatusChanged(@NotNull String status);
    void error(@NotNull String code, @NotNull String message);
    void setUserName(@NotNull String jsonString);
    void setVideoMute(boolean isMute);
    void setPlaybackSpeed(float speed);
}
