/*
 * Exposes the views and observable state that a swipe preview pager needs: the lifecycle owner,
 * start parameters, release signal, close and click listeners and close-button visibility, each as
 * LiveData, plus the current preview.
 */
package cloud.ixmerio.sdk;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;

public interface IxmeRioSwipePreviewPagerProperty {

    @NotNull
    View getParent();
    @NotNull
    View getPager();
    @NotNull
    LiveData<LifecycleOwner> getLifecycleOwnerLiveData();
    @NotNull
    LiveData<Triple<String, String, String>> getStartLiveData();
    @NotNull
    LiveData<Boolean> getReleaseLiveData();
    @NotNull
    LiveData<IxmeRioPreview.OnCloseListener> getOnCloseListenerLiveData();
    @NotNull
    LiveData<View.OnClickListener> getOnClickListenerLiveData();
    @NotNull
    LiveData<Boolean> getUseCloseButtonLiveData();
    /**
     * An AtomicReference lets the preview be replaced or cleared while every holder keeps the same
     * reference object.
     */
    @NotNull
    AtomicReference<IxmeRioPreview> getPreview();

}
