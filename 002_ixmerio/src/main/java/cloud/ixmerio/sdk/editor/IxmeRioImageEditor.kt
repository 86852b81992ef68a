/*
 * Opens an IxmeRioImageEditorDialog over the given activity for an editor data uri. setData and
 * setHandler overwrite companion fields, so every instance shares their values, and both return
 * this for chaining.
 */
package cloud.ixmerio.sdk.editor

import androidx.activity.ComponentActivity

import cloud.ixmerio.sdk.editor.edit.IxmeRioImageEditorDialog

import kotlin.jvm.JvmField

class IxmeRioImageEditor(private val activity: ComponentActivity) {
    companion object {
        const val CONST_EDIT_RESULT = "const_edit_result"
        @JvmField
        internal var data: IxmeRioImageEditorData = IxmeRioImageEditorData()
        @JvmField
        internal var handler: IxmeRioImageEditorHandler = IxmeRioImageEditorHandler()
    }

    private var dialog: IxmeRioImageEditorDialog? = null

    fun setData(data: IxmeRioImageEditorData): IxmeRioImageEditor {
        IxmeRioImageEditor.data = data
        return this
    }

    fun setHandler(handler: IxmeRioImageEditorHandler): IxmeRioImageEditor {
        IxmeRioImageEditor.handler = handler
        return this
    }

    fun start(data: IxmeRioEditorBaseData) {
        // Ignores a repeated start while this instance's dialog is still showing.
        if (dialog?.isShowing == true) {
            return
        }
        // With a null uri nothing is shown and the old dialog is kept.
        data.uri?.let {
            dialog = IxmeRioImageEditorDialog(activity, activity, it)
            dialog?.show()
        }
    }
}
