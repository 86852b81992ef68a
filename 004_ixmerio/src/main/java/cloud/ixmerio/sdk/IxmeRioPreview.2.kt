package cloud.ixmerio.sdk

import android.util.Log

private const val STATUS_LOG_TAG = "IxmeRioStatus"

/**
 * Writes one debug line per change, formatted "<source> -> <status name>".
 */
private fun logStatusChange(source: String, status: IxmeRio.Status) {
    Log.d(STATUS_LOG_TAG, "$source -> ${status.name}")
}
