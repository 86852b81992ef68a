/*
 * Chooses which media and camera permissions to request for the running API level and passes them
 * to IxmeRioPermission, then reports the result through a Listener. requestPermissionsForGallery
 * builds its list from getPermissions and adds partial photo access on API 34 and above. If only
 * that partial access is already held, it skips the request entirely. Otherwise it turns the
 * multi-permission report into onAllGranted or onDeniedPermission, and it continues straight past
 * any rationale prompt.
 */
package cloud.ixmerio.sdk.editor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build

import androidx.annotation.Keep
import androidx.core.content.ContextCompat

import cloud.ixmerio.sdk.permission.IxmeRioPermission
import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest
import cloud.ixmerio.sdk.permission.listener.multi.IxmeRioPermissionMultiplePermissionsListener

@Keep
class IxmeRioEditorPermission {
    @Keep
    abstract class Listener {
        open fun onAllGranted() {
        }
        open fun onDeniedPermission(permissions: List<String>) {}
        open fun onVisualUserSelected() {}
    }
    companion object {

        fun getPermissions(context: Context): List<String> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Example: an API 33 device with an app targeting 32 gets images, video, camera
                // and external-storage read; targeting 33 or above drops the storage read. Below
                // API 33 the list is camera plus storage read.
                listOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.CAMERA
                ) + if (context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.READ_EXTERNAL_STORAGE) else listOf()
            } else {
                listOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }

        @JvmStatic
        fun requestPermissionsForGallery(context: Context, listener: Listener) {
            // The user-selected permission exists only from API 34, so it is added only there.
            val permissions = getPermissions(context) +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) listOf(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) else emptyList()
            // Neither images nor video is granted, but user-selected access is, so the listener
            // hears onVisualUserSelected and no new prompt is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) != PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PERMISSION_GRANTED) {
                listener.onVisualUserSelected()
                return
            }
            IxmeRioPermission
                .withContext(context)
                .withPermissions(permissions)
                .withListener(object : IxmeRioPermissionMultiplePermissionsListener {
                    override fun onPermissionsChecked(report: IxmeRioPermissionMultiplePermissionsReport?) {
                        // A null report produces no listener callback at all.
                        if (report == null) return
                        val isLimitedAccess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                                report.grantedPermissionResponses.any { it.permissionName ==  Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }

                        // Because of isLimitedAccess, onAllGranted can fire even when images,
                        // video or camera were denied.
                        if (report.areAllPermissionsGranted() || isLimitedAccess) {
                            listener.onAllGranted()
                        }
                        else {
                            // Only the names of denied permissions are passed on.
                            listener.onDeniedPermission(report.deniedPermissionResponses.map { it.permissionName })
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<IxmeRioPermissionRequest>?, token: IxmeRioPermissionToken?) {
                        // The request continues without showing a rationale; if the token is null,
                        // the request is not resumed.
                        token?.continuePermissionRequest()
                    }
                })
                .check()
        }
    }
}
