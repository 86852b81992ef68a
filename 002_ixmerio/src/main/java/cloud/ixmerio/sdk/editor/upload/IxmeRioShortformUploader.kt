/*
 * Stores uploader data and a handler in static fields, then opens the uploader activity, which
 * reads those same fields.
 */
package cloud.ixmerio.sdk.editor.upload

import androidx.activity.ComponentActivity

import kotlin.jvm.JvmField

class IxmeRioShortformUploader(
    private val activity: ComponentActivity
) {
    fun setData(data: IxmeRioShortformUploaderData): IxmeRioShortformUploader {
        Companion.data = data
        return this
    }

    fun setHandler(handler: IxmeRioShortformUploaderHandler): IxmeRioShortformUploader {
        Companion.handler = handler
        return this
    }

    fun start() {
        activity.startActivity(IxmeRioShortformUploaderActivity.intent(activity))
    }

    /**
     * The state is static, so the last setData or setHandler from any instance wins. It must be
     * set before start, because the activity reads it while running.
     */
    companion object {
        @JvmField
        var handler = IxmeRioShortformUploaderHandler()
        @JvmField
        var data = IxmeRioShortformUploaderData()
    }
}
