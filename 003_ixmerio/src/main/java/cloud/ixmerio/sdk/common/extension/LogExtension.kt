/*
 * Helpers that write error messages to the Android log under a tag from string resources,
 * formatting a message around the given field name.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.Log
import cloud.ixmerio.sdk.R

internal fun String?.debugIxmeRioLog() {
}

internal fun String?.infoIxmeRioLog() {
}

internal fun String?.errorIxmeRioLog() {
}

internal fun Exception?.errorIxmeRioLog() {
}

internal fun Context.nullIxmeRioLog(fieldName: String?) {
    // The elvis return leaves before any log call, so a null fieldName writes nothing.
    Log.e(getString(R.string.ixmerio_log_tag), getString(R.string.ixmerio_null_log, fieldName ?: return))
}

internal fun Context.emptyIxmeRioLog(fieldName: String?) {
    Log.e(getString(R.string.ixmerio_log_tag), getString(R.string.ixmerio_empty_log, fieldName ?: return))
}
