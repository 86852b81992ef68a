/*
 * Supplies, on each call, the video Uri passed to the editor activity under the "const_uri" intent
 * extra, or null when the intent or extra is absent.
 */
package cloud.ixmerio.sdk.editor.edit

import android.net.Uri
import android.os.Build

internal class IxmeRioVideoEditorVideoUriProvider(private val activity: IxmeRioVideoEditorActivity) : () -> Uri? {

    override fun invoke(): Uri? {
        return activity.intent?.let {
            // API 33 and later use the typed getParcelableExtra; older releases use the deprecated
            // untyped form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableExtra("const_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelableExtra<Uri>("const_uri")

            }
        }
    }
}
