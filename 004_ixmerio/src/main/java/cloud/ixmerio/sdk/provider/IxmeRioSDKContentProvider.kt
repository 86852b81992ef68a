/*
 * Hooks SDK start-up into app launch. Android creates content providers before
 * Application.onCreate runs, so this provider's onCreate is where the SDK starts. Every data
 * method and getType throws UnsupportedOperationException, so the provider serves no data.
 */
package cloud.ixmerio.sdk.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import cloud.ixmerio.sdk.IxmeRio

@Keep
class IxmeRioSDKContentProvider : ContentProvider() {

    /**
     * Like the other data methods below, this throws UnsupportedOperationException, so any
     * ContentResolver call routed here fails.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        throw UnsupportedOperationException()
    }

    override fun onCreate(): Boolean {
        val applicationContext = context
        if (applicationContext != null) {
            // The cast throws ClassCastException if the provider's context is not an Application.
            IxmeRio.init(applicationContext as Application)
            IxmeRio.registerActivityListener()
            return true
        }
        // A missing context throws instead of returning false, so start-up fails visibly rather
        // than leaving the SDK uninitialised.
        throw NullPointerException("null cannot be cast to non-null type android.app.Application");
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
