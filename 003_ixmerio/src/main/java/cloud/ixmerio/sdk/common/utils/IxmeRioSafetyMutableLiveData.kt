/*
 * A MutableLiveData whose update method chooses setValue or postValue by the calling thread.
 */
package cloud.ixmerio.sdk.common.utils

import android.os.Looper
import androidx.lifecycle.MutableLiveData

class IxmeRioSafetyMutableLiveData<T>: MutableLiveData<T>() {
    fun setValueSafety(newValue: T) {
        // Main-thread calls update immediately; other threads post, so observers get the value
        // later.
        if (Looper.getMainLooper() == Looper.myLooper()) setValue(newValue)
        else postValue(newValue)
    }
}
