/*
 * Activity helpers for showing dialogs, checking overlay permission and running work only while
 * the activity is alive. Both dialog builders skip a finishing activity, cannot be cancelled, and
 * run the optional callback before dismissing.
 */
package cloud.ixmerio.sdk.extension

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import cloud.ixmerio.sdk.R

internal fun Activity.showAlertDialog( message: String?, callback: (() -> Unit)? = null) {
    // Nothing is shown on a finishing activity, so the callback never runs in that case.
    if (this.isFinishing) return

    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    builder.setPositiveButton(R.string.ixmerio_player_dialog_confirm) { dialog, _ ->
        callback?.invoke()
        dialog.dismiss()
    }
    // With cancel disabled, the back key and outside taps are ignored, so the buttons are the only
    // way to close the dialog.
    builder.setCancelable(false)
    val dialog = builder.create()
    dialog.show()
}

internal fun Activity.showConfirmDialog(message: String?, confirmCallback: (() -> Unit)? = null, cancelCallback: (() -> Unit)? = null) {
    if (this.isFinishing) return

    val builder = AlertDialog.Builder(this)
    builder.setMessage(message)
    builder.setPositiveButton(R.string.ixmerio_player_dialog_confirm) { dialog, _ ->
        confirmCallback?.invoke()
        dialog.dismiss()
    }
    builder.setNegativeButton(R.string.ixmerio_player_dialog_cancel) { dialog, _ ->
        cancelCallback?.invoke()
        dialog.dismiss()
    }
    builder.setCancelable(false)
    val dialog = builder.create()
    dialog.show()
}

@SuppressLint("NewApi")
internal fun Activity.hasOverlayPermission():Boolean {
    // Before API 23 the overlay permission is granted at install time, so it is reported as held.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
    return Settings.canDrawOverlays(this)
}

internal fun Activity?.isValid(): Boolean {
    return this != null && !this.isFinishing && !this.isDestroyed
}

internal fun Activity.safeRunWithDelay(block: () -> Unit, delayMillis: Long = 0) {
    // The block runs on the UI thread after the delay. If the window or decor view is null,
    // nothing is posted and the block never runs.
    this.window?.decorView?.postDelayed({
        // The state is checked again when the block runs, because the activity may have finished
        // during the delay.
        if (!isFinishing && !isDestroyed) {
            block()
        }
    }, delayMillis)
}
