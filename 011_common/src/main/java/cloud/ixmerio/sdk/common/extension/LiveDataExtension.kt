/*
 * Adds observe helpers that drop null emissions so observers only get non-null values: one for
 * MutableLiveData, and one for IxmeRioStaticLiveData that passes its delay through to observe.
 */
package cloud.ixmerio.sdk.common.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData

fun <T> MutableLiveData<T>.observeForStatic(owner: LifecycleOwner, observer: Observer<in T>) {
    this.observe(owner) { value ->
        if (value == null) return@observe
        observer.onChanged(value)
    }
}

fun <T> IxmeRioStaticLiveData<T>.observeForStatic(owner: LifecycleOwner, delayMillis: Long, observer: Observer<in T>) {
    this.observe(owner, delayMillis) { value ->
        if (value == null) return@observe
        observer.onChanged(value)
    }
}
