/*
 * Runs a pick-then-edit flow: opening checks gallery permissions, shows a single-video gallery,
 * then launches the edit activity with the chosen or shot video. If the edit activity returns OK
 * with an upload flag set, the shared handler gets onComplete; any other result reopens the
 * gallery. The handler lives in the companion object, so every editor instance reads and writes
 * the same one. The result launcher is registered during construction, so AndroidX requires the
 * editor to be created before the activity reaches STARTED.
 */
package cloud.ixmerio.editor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import cloud.ixmerio.editor.edit.IxmeRioVideoEditActivity
import cloud.ixmerio.editor.gallery.IxmeRioGallery
import cloud.ixmerio.editor.gallery.IxmeRioGalleryListener
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.editor.IxmeRioEditorPermission

@Keep
class IxmeRioVideoEditor(private val activity: ComponentActivity) {
    companion object {
        const val URI = "uri"
        internal var handler = IxmeRioVideoEditorHandler()
    }

    @Keep
    data class Metadata @JvmOverloads constructor(
        @JvmField
        var uri: Uri? = null,
    ) {
        @JvmField
        var shootPath: String? = null
        @JvmField
        var parcelable: Parcelable? = null
    }

    // Any result other than OK sends the user back to the gallery
    private val editorLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                // A missing result intent or extra counts as false, so onComplete fires only on an
                // explicit true, and an OK result without it does nothing further.
                val uploadResult = it.data?.getBooleanExtra("uploadResult", false) ?: false
                if (uploadResult) {
                    handler.onComplete()
                }
            } else {
                // From API 33 the class-typed overload is used; older levels fall back to the
                // untyped, deprecated call.
                val parameter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.data?.getParcelableExtra("gallery_parcelable", Parcelable::class.java)
                } else {
                    it.data?.getParcelableExtra("gallery_parcelable")

                }
                // The parcelable returned by the edit activity goes into the reopened gallery's
                // metadata.
                showGallery(parameter)
            }
        }

    @get:JvmSynthetic
    internal val ixmeRioGallery = IxmeRioGallery(activity, object : IxmeRioGalleryListener {
        override fun onResults(uris: List<Uri>?, parcelable: Parcelable?) {
            // Only the first URI is used; a null or empty result list opens nothing.
            uris?.getOrNull(0)?.let {
                open(Metadata(it).apply {
                    this.parcelable = parcelable
                })
            }
        }

        override fun onShoot(uri: Uri, path: String, parcelable: Parcelable?) {
            // A camera shot also passes its file path, which goes to buildIntent along with the
            // URI.
            open(Metadata(uri).apply {
                this.shootPath = path
                this.parcelable = parcelable
            })
        }

        override fun onCanceled() {

        }
    })

    @JvmOverloads
    fun open(handler: IxmeRioVideoEditorHandler? = null) {
        if (handler != null) {
            // A null argument keeps the current handler. A non-null one replaces it for every
            // editor instance, because this property writes the companion field.
            this.handler = handler
        }
        showGallery()
    }

    private fun open(metadata: Metadata) {
        editorLauncher.launch(
            IxmeRioVideoEditActivity.buildIntent(
                activity,
                metadata.uri,
                metadata.shootPath,
                metadata.parcelable
            )
        )
    }


    private fun showGallery(parcelable: Parcelable? = null){
        // The gallery opens only after permissions are granted. A denial instead shows a toast and
        // sends the user to this app's system details settings page.
        IxmeRioEditorPermission.requestPermissionsForGallery(activity,object : IxmeRioEditorPermission.Listener() {
            override fun onAllGranted() {
                ixmeRioGallery.show(IxmeRioGallery.Metadata().apply {
                    this.isSingle = true
                    this.isVideoOnly = true
                    this.minDuration = 0.1
                    this.parcelable = parcelable
                })
            }

            override fun onDeniedPermission(permissions: List<String>) {
                super.onDeniedPermission(permissions)
                Toast.makeText(
                    activity,
                    activity.getString(R.string.ixmerio_toast_need_access_gallery_permissions),
                    Toast.LENGTH_SHORT
                ).show()
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.getPackageInfo().packageName}")
                    )
                )
            }
        })
    }

    var handler: IxmeRioVideoEditorHandler
        get() = Companion.handler
        set(value) {
            Companion.handler = value
        }


}
