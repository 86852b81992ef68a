/*
 * Reads the video Uri from the launching intent's const_uri extra, using the typed lookup on API
 * 33 and later. It yields null when the intent or the extra is missing.
 */
package cloud.ixmerio.sdk.editor.edit

import android.net.Uri
import android.os.Build

internal class IxmeRioVideoEditorActivityVideoUriInitializer(
    private val activity: IxmeRioVideoEditorActivity
) : () -> Uri? {
    override fun invoke() = activity.intent?.let {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            it.getParcelableExtra("const_uri", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            it.getParcelableExtra<Uri>("const_uri")
        }
    }
}
