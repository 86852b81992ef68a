/*
 * Turns a multi-permission check into the editor's permission listener. Rationale prompts are
 * never shown to the user, and the final report becomes either an all-granted callback or a denial
 * callback naming the refused permissions.
 */
package cloud.ixmerio.editor

import cloud.ixmerio.sdk.editor.IxmeRioEditorPermission
import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest
import cloud.ixmerio.sdk.permission.listener.multi.IxmeRioPermissionMultiplePermissionsListener

internal class IxmeRioEditorGalleryPermissionListener(private val listener : IxmeRioEditorPermission.Listener) :
    IxmeRioPermissionMultiplePermissionsListener {
    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<IxmeRioPermissionRequest>?,
        token: IxmeRioPermissionToken?
    ) {
        // Continuing at once skips any rationale UI and lets the system request go ahead.
        token?.continuePermissionRequest()
    }

    override fun onPermissionsChecked(report: IxmeRioPermissionMultiplePermissionsReport?) {
        // A null report produces no callback at all, so the listener may never hear back.
        if (report == null) { return }
        if (report.areAllPermissionsGranted()) {
            listener.onAllGranted()
        } else {
            // Only the names of the denied permissions are passed on, in report order.
            listener.onDeniedPermission(report.deniedPermissionResponses.map { it.permissionName })
        }
    }
}
