/*
 * Keeps the static editor data across process death by storing it as a Parcelable under one
 * private key in the instance-state bundle. It is read back twice: in onCreate and again in
 * onRestoreInstanceState. Because the read happens inside super.onCreate, a subclass sees the
 * restored data once its own onCreate has called super. Reading uses the typed getParcelable from
 * API 33 and the deprecated untyped one below that.
 */
package cloud.ixmerio.sdk.editor

import android.os.Build
import android.os.Bundle

import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver

/**
 * Editor state lives in the static IxmeRioShortformEditor.data, which is lost when the process
 * dies. This base class writes it into the instance state and reads it back.
 */
abstract class IxmeRioEditorBaseActivity: IxmeRioBaseActivity() {
    companion object {
        private const val EXTRA_SHORTFORM_EDITOR_DATA = "extra_shortform_editor_data"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start there is no bundle, so whatever data the static field already holds is
        // kept.
        if (savedInstanceState == null) return

        val editorData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            savedInstanceState.getParcelable(EXTRA_SHORTFORM_EDITOR_DATA, IxmeRioShortformEditorData::class.java)
        } else {
            @Suppress("DEPRECATION")
            savedInstanceState.getParcelable<IxmeRioShortformEditorData>(EXTRA_SHORTFORM_EDITOR_DATA)
        }
        // A missing or null entry leaves the current data in place rather than clearing it.
        editorData?.let { IxmeRioShortformEditor.data = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(EXTRA_SHORTFORM_EDITOR_DATA, IxmeRioShortformEditor.data)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores IxmeRioDataSaver from the same bundle before the editor data is read again.
        IxmeRioDataSaver.onRestoreInstanceState(savedInstanceState)

        val editorData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            savedInstanceState.getParcelable(EXTRA_SHORTFORM_EDITOR_DATA, IxmeRioShortformEditorData::class.java)
        } else {
            @Suppress("DEPRECATION")
            savedInstanceState.getParcelable<IxmeRioShortformEditorData>(EXTRA_SHORTFORM_EDITOR_DATA)
        }
        // This runs after onStart, so it assigns the same saved data a second time, replacing any
        // change made since onCreate.
        editorData?.let { IxmeRioShortformEditor.data = it }
    }
}
