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

fun debugIxmeRioLog(message: String?){
}

fun errorIxmeRioLog(message: String?){
}

fun errorIxmeRioLog(exception: Throwable?){
}


fun Context.emptyIxmeRioLog(fieldName: String?){
    fieldName ?: return
    Log.e(getString(R.string.ixmerio_common_log_tag), getString(R.string.ixmerio_common_empty_log, fieldName))
}

fun Context.nullIxmeRioLog(fieldName: String?){
    fieldName ?: return
    Log.e(getString(R.string.ixmerio_common_log_tag), getString(R.string.ixmerio_common_null_log, fieldName))
}
