package cloud.ixmerio.sdk.common.util

import android.util.Log

/**
 * Logcat output of the SDK's network layer, under one tag.
 */
object IxmeRioLogger {
    private const val TAG = "IxmeRio"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun verbose(message: String) {
        Log.v(TAG, message)
    }
}
