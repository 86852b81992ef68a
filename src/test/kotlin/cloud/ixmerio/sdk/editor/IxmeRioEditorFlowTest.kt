/*
 * End-to-end Robolectric tests of the editor features, each started from its public entry point
 * against IxmeRioStandInServer. Real media is made by EditorTestMedia, and MediaMetadataRetriever
 * is answered by ShadowFfmpegRetriever. The uploader, cover picker and image editor tests check
 * the request bodies the server recorded and the returned IxmeRioEditorResultData. Further tests
 * cover the image and video editors' error reports and a denied gallery permission request. NATIVE
 * graphics mode gives the tests real bitmap pixels. setUp starts a new server for each test and
 * tearDown stops it, and files live in a per-test TemporaryFolder.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.editor.cover.IxmeRioCoverPickerActivity
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.editor.upload.IxmeRioVideoUploadActivity
import cloud.ixmerio.sdk.editor.views.IxmeRioShortformUploadContentView
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.runBlocking
import java.io.File

/** The image editor, the cover picker, the native uploader and the editor's error path, each from its entry point, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFfmpegRetriever::class])
class IxmeRioEditorFlowTest {
    /**
     * A per-test folder for the generated clips and images.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: IxmeRioStandInServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Built lazily on first use inside a test, which comes after setUp has started the backend.
     */
    private val host by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        server = EditorTestMedia.startBackend(context)
    }

    @After
    fun tearDown() {
        EditorTestMedia.stopBackend(server)
    }

    /**
     * Only the video and cover URIs are given, with 320×240 and 5000 ms, which match the default
     * clip from EditorTestMedia.video. The other fields are null.
     */
    private fun editorResult(video: File, cover: File) = IxmeRioEditorResultData(
        null, Uri.fromFile(video), Uri.fromFile(cover), null, null, 320, 240, 5000L
    )

    @Test
    fun videoUploaderSendsTheFilesAndFormAndCreatesTheShortform() {
        val video = EditorTestMedia.video(tmp.root)
        val cover = EditorTestMedia.image(tmp.root, 320, 240)
        var uploaded = false
        // start must launch the upload screen for a result. Robolectric does not run that screen,
        // so the test builds it from the recorded intent.
        IxmeRioVideoUploader(host).setHandler(object : IxmeRioVideoUploaderHandler() {
            override fun onSuccess(videoUploaderActivity: ComponentActivity) { uploaded = true }
        }).start(editorResult(video, cover))

        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(IxmeRioVideoUploadActivity::class.java, intent).setup().get()
        // The title, description and tags are filled in on the form as a user would.
        screen.findViewById<IxmeRioShortformUploadContentView>(cloud.ixmerio.sdk.editor.R.id.shortformUploadContentView).apply {
            setTitle("Morning routine")
            setDescription("Three steps")
            setTags(listOf("skincare", "routine"))
        }
        screen.findViewById<android.view.View>(cloud.ixmerio.sdk.editor.R.id.btUpload).performClick()
        // Waits until the uploader's handler reports success.
        EditorTestMedia.idleUntil { uploaded }

        // Exactly one upload request. Its body must carry the width and duration from editorResult
        // and the byte sizes of the real video and cover files.
        val upload = server.recorded("upload").single().body().asJsonObject
        assertEquals(320, upload["videoWidth"].asInt)
        assertEquals(5000L, upload["videoDuration"].asLong)
        assertEquals(video.length(), upload["videoSize"].asLong)
        assertEquals(cover.length(), upload["imageSize"].asLong)
        val created = server.recorded("shortformCreate").single().body().asJsonObject
        // The creation body nests the form under shorts.shortsDetail.
        val detail = created["shorts"].asJsonObject["shortsDetail"].asJsonObject
        assertEquals("Morning routine", detail["title"].asString)
        assertEquals("Three steps", detail["description"].asString)
        assertEquals(listOf("skincare", "routine"), detail["tags"].asJsonArray.map { it.asString })
        // The first card must carry the same videoId that the upload request sent.
        assertEquals(upload["videoId"].asString, created["shorts"].asJsonObject["cards"].asJsonArray[0].asJsonObject["videoId"].asString)
        // The upload screen must be finishing once the shortform is created.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun coverPickerUploadsTheChosenFrameAsTheShortformsCover() {
        val video = EditorTestMedia.video(tmp.root)
        // resultHolder is the class field that imageEditor also uses. It starts null because JUnit
        // makes a new test instance per test.
        IxmeRioCoverPicker(host)
            .setData(IxmeRioCoverPickerData(shortsId = "sf-1"))
            .setHandler(object : IxmeRioCoverPickerHandler() {
                override fun onSuccess(activity: ComponentActivity, result: IxmeRioEditorResultData) { resultHolder = result }
            })
            .start(IxmeRioCoverPickerLocalData(Uri.fromFile(video)))
        // The picker is started with startActivity, not for a result, so nextStartedActivity holds
        // its intent.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(IxmeRioCoverPickerActivity::class.java, intent).setup().get()
        // Waits until the first frame has been decoded and the seek bar is enabled, i.e. the
        // picker is ready to take a frame.
        EditorTestMedia.idleUntil { screen.resultBitmap != null && screen.seekBar.isEnabled }
        screen.findViewById<android.view.View>(cloud.ixmerio.sdk.editor.R.id.nextButton).performClick()
        EditorTestMedia.idleUntil { resultHolder != null }
        val result = resultHolder!!

        // Exactly one thumbnail request for sf-1. Its fileSize must equal the length of the cover
        // file given back in the result.
        val thumbnail = server.recorded("thumbnail").single().body().asJsonObject
        assertEquals("sf-1", thumbnail["shortsId"].asString)
        val jpeg = File(result.localCoverImageUri.path!!)
        assertEquals(jpeg.length(), thumbnail["fileSize"].asLong)
        // The cover must begin with the two JPEG start-of-image bytes.
        assertTrue(jpeg.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        assertEquals("sf-1", result.shortsId)
        assertTrue(result.remoteCoverImageUrl!!.endsWith(".jpg"))
    }

    private var resultHolder: IxmeRioEditorResultData? = null

    /** Runs the image editor on [image] with [data] until it hands back its result. */
    private fun imageEditor(image: File, data: IxmeRioImageEditorData): IxmeRioEditorResultData {
        // Reset so the wait below ends only on this run's result. The image-editor test calls this
        // twice.
        resultHolder = null
        IxmeRioImageEditor(host)
            .setData(data)
            .setHandler(object : IxmeRioImageEditorHandler() {
                override fun onSuccess(result: IxmeRioEditorResultData) { resultHolder = result }
            })
            .start(IxmeRioEditorLocalData(Uri.fromFile(image)))
        EditorTestMedia.idleUntil { resultHolder != null }
        return resultHolder!!
    }

    @Test
    fun imageEditorTurnsAnImageIntoAVideoOfTheChosenLength() {
        val image = EditorTestMedia.image(tmp.root, 480, 640)
        // With isCreatedShortform false, a 3000 ms video is made locally and nothing is sent to
        // the server.
        val result = imageEditor(image, IxmeRioImageEditorData(isCreatedShortform = false, videoDuration = 3000L))

        val probe = EditorTestMedia.probe(File(result.localVideoUri.path!!))
        // The duration that ffprobe measures must be within 0.2 s of 3.0.
        assertEquals(3.0, probe.seconds, 0.2)
        assertEquals(3000L, result.duration)
        assertTrue(File(result.localCoverImageUri.path!!).length() > 0)
        // Neither an upload nor a shortform creation was recorded for the first run.
        assertTrue(server.recorded("upload").isEmpty() && server.recorded("shortformCreate").isEmpty())

        // Asked to create the shortform, it uploads the video and creates it.
        val created = imageEditor(image, IxmeRioImageEditorData(isCreatedShortform = true, videoDuration = 3000L))
        // The second run alone made the single upload, with the duration that was asked for.
        assertEquals(3000L, server.recorded("upload").single().body().asJsonObject["videoDuration"].asLong)
        assertEquals(1, server.recorded("shortformCreate").size)
        // With creation on, the result carries the new shortform's id.
        assertNotNull(created.shortsId)
    }

    @Test
    fun imageEditorReportsAFailedUploadAndClosesItsDialog() {
        val errors = mutableListOf<IxmeRioCommonError>()
        // The config is loaded, then the server goes away before the upload.
        runBlocking { IxmeRioNetwork.getSafeShortsConfig() }
        // The server stops only after the config has loaded, so the failure comes at the upload
        // step.
        server.stop()
        IxmeRioImageEditor(host)
            .setData(IxmeRioImageEditorData(isCreatedShortform = true, videoDuration = 1000L))
            .setHandler(object : IxmeRioImageEditorHandler() {
                override fun onError(error: IxmeRioCommonError) { errors += error }
            })
            .start(IxmeRioEditorLocalData(Uri.fromFile(EditorTestMedia.image(tmp.root, 480, 640))))
        EditorTestMedia.idleUntil { errors.isNotEmpty() }

        // Exactly one error, FAILED_ENCODING, must reach the handler.
        assertEquals(listOf(IxmeRioCommonErrorData.FAILED_ENCODING.code), errors.map { it.code })
        // The most recently shown dialog must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aMissingVideoIsReportedToTheEditorHandlerAndTheScreenCloses() {
        val errors = mutableListOf<IxmeRioCommonError>()
        // The video editor's handler is set on IxmeRioVideoEditor itself, before the screen is
        // built.
        IxmeRioVideoEditor.handler = object : IxmeRioVideoEditorHandler() {
            override fun onError(context: Context, error: IxmeRioCommonError) { errors += error }
        }
        // gone.mp4 is never created, so the editor is given a file that does not exist.
        val intent = IxmeRioVideoEditorActivity.intent(context, IxmeRioEditorLocalData(Uri.fromFile(File(tmp.root, "gone.mp4"))))
        val screen = Robolectric.buildActivity(IxmeRioVideoEditorActivity::class.java, intent).setup().get()
        EditorTestMedia.idleUntil { errors.isNotEmpty() }

        // The first error must be REMOVED_VIDEO, and the editor screen must be finishing.
        assertEquals(IxmeRioCommonErrorData.REMOVED_VIDEO.code, errors.first().code)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun deniedPermissionsReachTheListenerAndNothingStarts() {
        var granted = false
        var denied: List<String>? = null
        IxmeRioEditorPermission.requestPermissionsForGallery(host, object : IxmeRioEditorPermission.Listener() {
            override fun onAllGranted() { granted = true }
            override fun onDeniedPermission(permissions: List<String>) { denied = permissions }
        })
        // The request starts IxmeRioPermissionActivity. The test builds it from the recorded
        // intent.
        val intent = shadowOf(host).nextStartedActivity
        val asker = Robolectric.buildActivity(cloud.ixmerio.sdk.permission.IxmeRioPermissionActivity::class.java, intent).setup().get()
        val request = shadowOf(asker).lastRequestedPermission
        // Every requested permission is answered as denied.
        asker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })

        // Compared as sets: the denied list must be getPermissions plus
        // READ_MEDIA_VISUAL_USER_SELECTED, in any order.
        assertEquals(IxmeRioEditorPermission.getPermissions(context).toSet() + android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, denied!!.toSet())
        assertEquals(false, granted)
        // Neither callback reports success, and the permission activity must be finishing.
        assertTrue(asker.isFinishing)
        // Only the system's permission dialog was started; no screen of the SDK.
        val started = generateSequence { shadowOf(host).nextStartedActivity }.toList()
        assertEquals(listOf("android.content.pm.action.REQUEST_PERMISSIONS"), started.map { it.action })
    }
}
