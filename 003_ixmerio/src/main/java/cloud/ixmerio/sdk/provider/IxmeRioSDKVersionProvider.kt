/*
 * Logs a fixed package name and SDK version under the tag IxmeRioSDK when Android creates this
 * provider. Every insert, query, update, delete and getType call throws whatever
 * NullParameterExceptions.create returns for the uri.
 */
package cloud.ixmerio.sdk.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.provider.NullParameterExceptions

@Keep
class IxmeRioSDKVersionProvider : ContentProvider() {

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw NullParameterExceptions.create(uri, "uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw NullParameterExceptions.create(uri, "uri")
    }


    override fun onCreate(): Boolean {
        // The version text is written into the string, not read from build data.
        Log.d("IxmeRioSDK", "package = cloud.ixmerio.sdk version = 1.0.0")
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw NullParameterExceptions.create(uri, "uri")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw NullParameterExceptions.create(uri, "uri")
    }

    override fun getType(uri: Uri): String? {
        throw NullParameterExceptions.create(uri, "uri")
    }
}
