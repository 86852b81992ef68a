/*
 * A content provider whose only work is to write a debug log line at creation. onCreate returns
 * true so the provider counts as successfully loaded.
 */
package cloud.ixmerio.sdk.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep

/**
 * IxmeRio SDK Version Provider
 *
 * Logs the SDK package and version
 */
@Keep
class IxmeRioSDKVersionProvider : ContentProvider() {

    /**
     * Every data method and getType throws UnsupportedOperationException, so any ContentResolver
     * call routed to this provider fails.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun onCreate(): Boolean {
        // Logged at debug level, so release log filters may hide it.
        Log.d("IxmeRioSDK", "package = cloud.ixmerio.sdk version = 1.4.3")
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }
}
