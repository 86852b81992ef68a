/*
 * Gives a shortform adapter its shared context: view type, Glide request manager, lifecycle owner,
 * video error callback and LiveData streams. The streams carry player commands (pause, mute,
 * seek), layout values (radius, keyboard and comment-input heights), playable and visible
 * positions, comments, Wi-Fi-only playback, back presses, configuration changes, window
 * attach/detach and referrer.
 */
package cloud.ixmerio.sdk.shorts;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import cloud.ixmerio.sdk.network.response.IxmeRioShortformData;

import com.bumptech.glide.RequestManager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public interface IxmeRioShortformAdapterListener {
    @NotNull
    IxmeRioShortform.ViewType getType();

    @NotNull
    RequestManager getRequestManager();

    /**
     * LiveData observers should be bound to this owner so they stop receiving updates when its
     * lifecycle ends.
     */
    @NotNull
    LifecycleOwner getOwner();

    @NotNull
    Function1<Throwable, Unit> getVideoErrorListener();

    @NotNull
    LiveData<IxmeRioShortformData> getShortsInitializedLiveData();

    @NotNull
    LiveData<IxmeRioShortformReceiveSetVideoPause> getShortsPauseLiveData();

    @NotNull
    LiveData<IxmeRioShortformReceiveSetVideoMute> getShortsMuteLiveData();

    @NotNull
    LiveData<IxmeRioShortformReceiveSetVideoSeekTime> getShortsSeekToLiveData();

    @NotNull
    LiveData<Float> getRadiusLiveData();

    /**
     * Positions are integer indices. Playable and visible items are kept as two separate list
     * streams.
     */
    @NotNull
    LiveData<List<Integer>> getPlayablePositionLiveData();

    @NotNull
    LiveData<List<Integer>> getVisiblePositionLiveData();

    @NotNull
    LiveData<String> getCommentLiveData();

    @NotNull
    LiveData<Boolean> getShownCommentInputLiveData();

    @NotNull
    LiveData<Integer> getKeyboardHeightLiveData();

    @NotNull
    LiveData<Integer> getCommentInputHeightLiveData();

    /**
     * LiveData keeps its last value, so a new observer receives the current flag at once.
     */
    @NotNull
    LiveData<Boolean> getPlayOnlyWifiLiveData();

    @NotNull
    LiveData<Boolean> getOnBackPressedLiveData();

    @NotNull
    LiveData<Boolean> getConfigurationChangedLiveData();

    @NotNull
    LiveData<Boolean> getAttachedToWindowLiveData();

    @NotNull
    LiveData<Boolean> getDetachedToWindowLiveData();

    @NotNull
    LiveData<String> getReferrerLiveData();
}
