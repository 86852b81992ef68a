/*
 * Contract for a swipe preview pager: its parent and pager views, LiveData streams that carry a
 * lifecycle owner, a start value of three strings, a release flag, close and click listeners and a
 * close-button flag, plus a shared reference to the current preview.
 */
package cloud.ixmerio.sdk;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;

public interface IxmeRioSwipePreviewPagerProperty {
    @NotNull View getParent();

    @NotNull View getPager();

    @NotNull LiveData<LifecycleOwner> getLifecycleOwnerLiveData();

    @NotNull LiveData<Triple<String, String, String>> getStartLiveData();

    @NotNull LiveData<Boolean> getReleaseLiveData();

    @NotNull LiveData<IxmeRioPreview.OnCloseListener> getOnCloseListenerLiveData();

    @NotNull LiveData<View.OnClickListener> getOnClickListenerLiveData();

    @NotNull LiveData<Boolean> getUseCloseButtonLiveData();

    /**
     * An AtomicReference lets the current preview be read or swapped atomically, without locking.
     */
    @NotNull AtomicReference<IxmeRioPreview> getPreview();
}
