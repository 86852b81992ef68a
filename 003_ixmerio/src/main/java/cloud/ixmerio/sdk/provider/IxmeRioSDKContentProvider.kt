/*
 * Runs SDK setup when Android creates this provider: it initializes IxmeRio with the application
 * context and registers an activity listener. Each data and type call throws whatever
 * NullParameterExceptions.create returns for the uri.
 */
package cloud.ixmerio.sdk.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.common.provider.NullParameterExceptions

@Keep
class IxmeRioSDKContentProvider : ContentProvider() {

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw NullParameterExceptions.create(uri, "uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw NullParameterExceptions.create(uri, "uri")
    }


    override fun onCreate(): Boolean {
        // The cast works only if the provider's context is an Application, and init runs before
        // the listener is registered.
        IxmeRio.init(context as Application)
        IxmeRio.registerActivityListener()
        // Returning true reports that the provider loaded.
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
