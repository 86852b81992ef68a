package cloud.ixmerio.sdk.common.utils

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * [IxmeRioStaticLiveData] is a modified [MutableLiveData] that is updated only when observed.
 * The value is cleared after it has been delivered, so the same data is not delivered repeatedly.
 */
class IxmeRioStaticLiveData<T>: MutableLiveData<T>(null) {
    override fun setValue(value: T?) {
        // Values set while nothing is actively observing are dropped, not kept for later
        // observers.
        if (!hasActiveObservers()) return
        super.setValue(value)
    }

    override fun postValue(value: T?) {
        if (!hasActiveObservers()) return
        super.postValue(value)
    }

    fun reset() {
        // Goes through super to skip the observer check. setValue is only allowed on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setValue(null)
        } else {
            super.postValue(null)
        }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) {
            // Null means no pending value, so the clearing write below is never delivered.
            it ?: return@observe

            observer.onChanged(it)
            value = null
        }
    }

    fun observe(owner: LifecycleOwner, delayMillis: Long, observer: Observer<in T>) {
        super.observe(owner) {
            it ?: return@observe

            observer.onChanged(it)
            // The clear runs on the main thread after delayMillis, so the value stays readable
            // until then.
            CoroutineScope(Dispatchers.Main).launch {
                delay(delayMillis)
                reset()
            }
        }
    }
}
