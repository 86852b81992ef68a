/*
 * Launches IxmeRioGalleryActivity for a result and passes the user's choice back to a listener.
 * The launcher is registered when the object is constructed, and AndroidX only allows that before
 * the activity reaches STARTED, so create the object early, for example in onCreate. show turns a
 * Metadata into an intent. The result callback then reads the selected URIs, an echoed Parcelable
 * and an optional shoot file path. It reports a shoot through onShoot, a selection through
 * onResults, and a cancel through onCanceled.
 */
package cloud.ixmerio.editor.gallery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep

@Keep
class IxmeRioGallery(private val activity: ComponentActivity, private val galleryListener: IxmeRioGalleryListener) {

    companion object {
        const val MEDIA_ALL       = 0
        const val MEDIA_PHOTO     = 1
        const val MEDIA_VIDEO     = 2
        const val MAX             = "max"
        const val VIDEO_ONLY      = "videoOnly"
        const val MIN_DURATION    = "minDuration"
        const val GALLERY_PARCELABLE = "gallery_parcelable"
        const val SELECTED_URI    = "selected_uri"
        const val SHOOT_FILE      = "shootFilePath"
        const val SHOOT_URI       = "shootUri"
        const val DEFAULT_MAX_COUNT = 5
    }

    @Keep
    class Metadata {
        @JvmField
        var isSingle: Boolean = false
        @JvmField
        var isVideoOnly: Boolean = false

        /**
         * The getter returns 1 whenever isSingle is set, so maxCount 5 with isSingle true reads as
         * 1.
         */
        var maxCount: Int = DEFAULT_MAX_COUNT
        get() {
            return if (isSingle) 1 else field
        }
        set(value) {
            field = value
        }
        @JvmField
        var minDuration: Double = 0.0
        @JvmField
        var parcelable: Parcelable? = null

    }
    @Keep
    enum class MediaTyPE {
        NONE, IMAGE, VIDEO
    }

    private val galleryLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                // API 33 and later use the typed extra getters, and older versions fall back to
                // the reified overloads.
                val uriList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data?.getParcelableArrayListExtra(SELECTED_URI, Uri::class.java)
                } else {
                    result.data?.getParcelableArrayListExtra<Uri>(SELECTED_URI)
                }

                val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    result.data?.getParcelableExtra(GALLERY_PARCELABLE, Parcelable::class.java)

                } else {
                    result.data?.getParcelableExtra<Parcelable>(GALLERY_PARCELABLE)

                }

                val shootFile = result.data?.getStringExtra(SHOOT_FILE)

                if (shootFile != null) {
                    // If a shoot path arrives without any URI, the callback returns and the
                    // listener gets no call.
                    val shootUri = uriList?.firstOrNull() ?: return@registerForActivityResult
                    galleryListener.onShoot(shootUri, shootFile, parcelable)
                } else {
                    // uriList can be null here when the result carried no data, and it is passed
                    // on as null.
                    galleryListener.onResults(uriList?.toList(), parcelable)
                }
            }

            // Result codes other than OK and CANCELED reach neither branch, so the listener hears
            // nothing.
            Activity.RESULT_CANCELED -> {
                galleryListener.onCanceled()
            }
        }
    }

    fun show(metadata: Metadata) {
        // maxCount is read through its getter, so single mode always asks the gallery for one
        // item.
        val intent = IxmeRioGalleryActivity.buildIntent(activity, metadata.maxCount, metadata.isVideoOnly, metadata.minDuration, metadata.parcelable)

        galleryLauncher.launch(intent)
    }

}
