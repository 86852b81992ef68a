/*
 * The Context helpers write an error-level log under the SDK's log-tag string resource, fill the
 * empty or null message resource with the field name, and log nothing when fieldName is null.
 */
package cloud.ixmerio.sdk.common.extension

import android.content.Context
import android.util.Log
import cloud.ixmerio.sdk.common.R

fun String?.infoIxmeRioLog(){
}

fun String?.debugIxmeRioLog(){
}

fun String?.errorIxmeRioLog(){
}

fun Exception?.errorIxmeRioLog(){
}

// Most callers pass the message as an argument, errorIxmeRioLog(e), rather than as the receiver.
// The JVM names keep these apart from the receiver forms above, which have the same JVM signature.
@JvmName("infoIxmeRioLogMessage")
fun infoIxmeRioLog(message: String?) = message.infoIxmeRioLog()

@JvmName("debugIxmeRioLogMessage")
fun debugIxmeRioLog(message: String?) = message.debugIxmeRioLog()

@JvmName("errorIxmeRioLogMessage")
fun errorIxmeRioLog(message: String?) = message.errorIxmeRioLog()

@JvmName("errorIxmeRioLogException")
fun errorIxmeRioLog(exception: Exception?) = exception.errorIxmeRioLog()


fun Context.emptyIxmeRioLog(fieldName: String?){
    fieldName ?: return
    Log.e(getString(R.string.ixmerio_common_log_tag), getString(R.string.ixmerio_common_empty_log, fieldName))
}

fun Context.nullIxmeRioLog(fieldName: String?){
    fieldName ?: return
    Log.e(getString(R.string.ixmerio_common_log_tag), getString(R.string.ixmerio_common_null_log, fieldName))
}
