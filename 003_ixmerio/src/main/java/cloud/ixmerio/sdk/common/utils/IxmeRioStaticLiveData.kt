/*
 * Delivers values as one-shot events: setValue and postValue discard anything sent while no
 * observer is active, and observe forwards each non-null value and then resets it to null.
 */
package cloud.ixmerio.sdk.common.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class IxmeRioStaticLiveData<T>: MutableLiveData<T>(null) {

    override fun setValue(value: T?) {
        kotlin.run {
            if(!hasActiveObservers()){
                return
            }
        }
        super.setValue(value)
    }

    override fun postValue(value: T?) {
        kotlin.run {
            if(!hasActiveObservers()) {
                return
            }
        }
        super.postValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer {
            // Null marks both the initial and the cleared state, so it is skipped.
            if(it == null) return@Observer
            observer.onChanged(it)
            value = null
        })
    }


}
