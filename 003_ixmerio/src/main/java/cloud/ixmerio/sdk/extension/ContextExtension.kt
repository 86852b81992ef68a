/*
 * Shows modal AlertDialogs on an Activity: a one-button alert and a confirm/cancel pair. Both skip
 * showing when the Activity is finishing. Each button runs its optional callback first and then
 * dismisses the dialog.
 */
package cloud.ixmerio.sdk.extension

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import cloud.ixmerio.sdk.R

internal fun Activity.showAlertDialog(message: String?, onConfirm: (() -> Unit)? = null) {
    // A finishing Activity's window may no longer accept a dialog, so nothing is shown and the
    // callback never runs.
    if (isFinishing) return
    apply {
        AlertDialog.Builder(this).apply {
            setMessage(message)
            setPositiveButton(R.string.ixmerio_dialog_confirm) { di, _ ->
                onConfirm?.invoke()
                di.dismiss()
            }
            // Back presses and outside taps are ignored, so only a button can close the dialog.
            setCancelable(false)
        }.create().show()
    }
}

internal fun Activity.showConfirmDialog(message: String?, onConfirm:(()->Unit)? = null, onCancel:(()->Unit)? = null) {
    if (isFinishing) return
    apply {
        AlertDialog.Builder(this).apply {
            setMessage(message)
            setPositiveButton(R.string.ixmerio_dialog_confirm) { di, _ ->
                onConfirm?.invoke()
                di.dismiss()
            }
            setNegativeButton(R.string.ixmerio_dialog_cancel) { di, _ ->
                onCancel?.invoke()
                di.dismiss()
            }
            setCancelable(false)
        }.create().show()
    }
}
