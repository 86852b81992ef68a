/*
 * Delivers each value to observers once. Every set value is immediately followed by null, which
 * observe filters out, so a new or restarted observer is not sent the last value again.
 */
package cloud.ixmerio.sdk.common.utils

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class IxmeRioSingleLiveData<T>(data: T? = null) : MutableLiveData<T>(data) {

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T?> { t ->
            if (t == null) return@Observer
            observer.onChanged(t)
        })
    }

    /**
     * Afterwards, reading value returns null.
     */
    override fun setValue(value: T?) {
        super.setValue(value)
        super.setValue(null)
    }

    override fun postValue(value: T?) {
        // Consecutive posts coalesce, so deliver on the main thread through setValue instead
        Handler(Looper.getMainLooper()).post { setValue(value) }
    }
}
