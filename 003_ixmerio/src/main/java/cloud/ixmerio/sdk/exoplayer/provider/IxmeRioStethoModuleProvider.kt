/*
 * Starts StethoModule with its default settings when the platform creates this content provider,
 * and rejects every data operation.
 */
package cloud.ixmerio.sdk.exoplayer.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.provider.NullParameterExceptions
import cloud.ixmerio.sdk.common.utils.StethoModule

/**
 * Keep stops code shrinking from removing or renaming the class, which the platform instantiates
 * by name.
 */
@Keep
class IxmeRioStethoModuleProvider : ContentProvider() {
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // Each data method throws the exception built by NullParameterExceptions.parameterIsNull,
        // so the provider serves no data.
        throw NullParameterExceptions.parameterIsNull(uri, "uri")
    }

    override fun getType(uri: Uri): String? {
        throw NullParameterExceptions.parameterIsNull(uri, "uri")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw NullParameterExceptions.parameterIsNull(uri, "uri")
    }

    override fun onCreate(): Boolean {
        // With no context, initialization is skipped but true is still returned, so the provider
        // still counts as loaded.
        val context = this.context ?: return true
        StethoModule.initializeWithDefaults(context)
        return true
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw NullParameterExceptions.parameterIsNull(uri, "uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        throw NullParameterExceptions.parameterIsNull(uri, "uri")
    }

}
