package cloud.ixmerio.editor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Files.FileColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.editor.edit.IxmeRioVideoEditActivity
import cloud.ixmerio.editor.gallery.IxmeRioGalleryActivity
import cloud.ixmerio.editor.modify.IxmeRioVideoModifyActivity
import cloud.ixmerio.editor.upload.IxmeRioVideoUploadActivity
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.EditorTestMedia
import cloud.ixmerio.sdk.editor.IxmeRioEditorPermission
import cloud.ixmerio.sdk.editor.ShadowFfmpegRetriever
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.stub.IxmeRioStandInServer
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File
import java.io.FileInputStream

/** The old editor, gallery -> trim -> upload, and the old modify screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFfmpegRetriever::class])
class IxmeRioOldEditorTest {
    /**
     * Holds the generated video; JUnit makes a fresh folder for each test and deletes it
     * afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Started in setUp and stopped in tearDown, so each test sees only its own recorded requests.
     */
    private lateinit var server: IxmeRioStandInServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The device's media store as the gallery queries it: one video, made with ffmpeg. */
    class MediaStoreProvider : ContentProvider() {
        override fun onCreate() = true
        // Ignores the URI, selection, arguments and sort order and always answers one row; a null
        // projection falls back to _ID and DATA. For a projection of _ID, DATA and DURATION the
        // row is 7, the video's path, 5000.
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            (projection ?: arrayOf(FileColumns._ID, FileColumns.DATA)).let { columns ->
                MatrixCursor(columns).apply {
                    addRow(columns.map {
                        when (it) {
                            // _ID 7 matches the last segment of the content URI galleryVideo
                            // registers a stream for.
                            FileColumns._ID -> 7L; FileColumns.DATA -> video.absolutePath
                            // DURATION is in milliseconds, so 5000 is the 5 s video; any column
                            // not named here gets null.
                            FileColumns.MEDIA_TYPE -> FileColumns.MEDIA_TYPE_VIDEO; FileColumns.DURATION -> 5000
                            else -> null
                        }
                    })
                }
            }
        override fun getType(uri: Uri) = "video/mp4"
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        // Set by galleryVideo before the provider is registered; being lateinit, a query before
        // that throws.
        companion object { lateinit var video: File }
    }

    @Before
    fun setUp() {
        server = EditorTestMedia.startBackend(context)
    }

    @After
    fun tearDown() {
        EditorTestMedia.stopBackend(server)
    }

    /** The screen [from] started for a result: built, and its result handed back to [from] when [act] is done. */
    private fun <T : Activity> step(from: Activity, type: Class<T>, act: (T) -> Unit) {
        // Polls until from has asked for a screen; peek leaves the request in place for the next
        // line to take.
        EditorTestMedia.idleUntil { shadowOf(from).peekNextStartedActivityForResult() != null }
        // Taking the request removes it, so a later step call waits for the following request, not
        // this one.
        val intent = shadowOf(from).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        act(screen)
        // A screen may finish only after asynchronous work, so its result is read once isFinishing
        // holds.
        EditorTestMedia.idleUntil { screen.isFinishing }
        // Hands the result code and data back as the platform would; from's result callback then
        // runs and may start the next screen.
        shadowOf(from).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** A 5 s video the gallery's MediaStore query lists and the resolver serves. */
    private fun galleryVideo(): Uri {
        MediaStoreProvider.video = EditorTestMedia.video(tmp.root)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val videoUri = Uri.parse("content://media/external/video/media/7")
        // Opening the video URI through the resolver then reads the generated file.
        shadowOf(context.contentResolver).registerInputStreamSupplier(videoUri) { FileInputStream(MediaStoreProvider.video) }
        return videoUri
    }

    @Test
    fun galleryPickTrimAndUploadCompleteTheHandler() {
        val videoUri = galleryVideo()
        // The user allowed the gallery and camera earlier.
        shadowOf(context as android.app.Application).grantPermissions(*IxmeRioEditorPermission.getPermissions(context).toTypedArray(), android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)

        // Only created, not started: androidx lets a ComponentActivity register for activity
        // results only before it starts, and the editor is built in that window.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val editor = IxmeRioVideoEditor(host.get())
        host.start().resume()
        val errors = mutableListOf<IxmeRioCommonError>()
        var completed = false
        editor.open(object : IxmeRioVideoEditorHandler() {
            override fun onComplete() { completed = true }
            override fun onError(error: IxmeRioCommonError) { errors += error }
        })

        // Each step waits for the screen the previous screen asked for, so these calls follow the
        // editor's chain of screens.
        step(host.get(), IxmeRioGalleryActivity::class.java) { gallery ->
            EditorTestMedia.idleUntil { gallery.viewModel.galleryData.value?.size == 2 }
            val grid = gallery.findViewById<RecyclerView>(R.id.recyclerView)
            // A RecyclerView makes view holders only after measure and layout; without them
            // findViewHolderForAdapterPosition returns null.
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY).let { grid.measure(it, it) }
            grid.layout(0, 0, 1080, 1080)
            // galleryData holds two entries by the wait above; the second one is tapped.
            grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }
        step(host.get(), IxmeRioVideoEditActivity::class.java) { edit ->
            EditorTestMedia.idleUntil { edit.viewModel.videoInfo.value != null }
            // The edges live on enum constants, shared by every test, so each encoding test sets
            // them to the whole video view first.
            IxmeRioEdge.LEFT.coordinate = 0f; IxmeRioEdge.TOP.coordinate = 0f
            IxmeRioEdge.RIGHT.coordinate = edit.cropVideoView.width.toFloat(); IxmeRioEdge.BOTTOM.coordinate = edit.cropVideoView.height.toFloat()
            // The trim's right end; the upload's videoDuration assertion below expects the same
            // 2000.
            edit.rightProgress = 2000
            edit.btNext.performClick()
            // Nested in the edit step because the edit screen finishes only after the upload
            // screen's result comes back to it.
            step(edit, IxmeRioVideoUploadActivity::class.java) { upload ->
                upload.findViewById<EditText>(R.id.etTitle).setText("Beach day")
                upload.findViewById<View>(R.id.btUpload).performClick()
            }
        }

        assertEquals(emptyList<IxmeRioCommonError>(), errors)
        assertTrue(completed)
        val uploaded = server.recorded("upload").single().body().asJsonObject
        // With the crop covering the whole view, the uploaded width is expected to be 320.
        assertEquals(320, uploaded["videoWidth"].asInt)
        assertEquals(2000L, uploaded["videoDuration"].asLong)
        val shorts = server.recorded("shortformCreate").single().body().asJsonObject["shorts"].asJsonObject
        assertEquals("Beach day", shorts["shortsDetail"].asJsonObject["title"].asString)
        // Links the two requests: the shortform's first card names the video id the upload
        // carried.
        assertEquals(uploaded["videoId"].asString, shorts["cards"].asJsonArray[0].asJsonObject["videoId"].asString)
    }

    @Test
    fun aCancelConfirmedAfterTheEncodeEndedLeavesTheNextEncodeWorking() {
        val videoUri = galleryVideo()
        val edit = Robolectric.buildActivity(IxmeRioVideoEditActivity::class.java,
            IxmeRioVideoEditActivity.buildIntent(context, videoUri, null, null)).setup().get()
        EditorTestMedia.idleUntil { edit.viewModel.videoInfo.value != null }
        IxmeRioEdge.LEFT.coordinate = 0f; IxmeRioEdge.TOP.coordinate = 0f
        IxmeRioEdge.RIGHT.coordinate = edit.cropVideoView.width.toFloat(); IxmeRioEdge.BOTTOM.coordinate = edit.cropVideoView.height.toFloat()
        edit.rightProgress = 2000

        // The user confirms the cancel dialog once no encode runs any more, then encodes.
        edit.viewModel.cancelEncoding()
        edit.btNext.performClick()
        // encodeResult is set only when the encode ends, off the main thread, hence the wait.
        EditorTestMedia.idleUntil { edit.viewModel.encodeResult.value != null }

        // SUCCESS shows the earlier cancel did not carry over to the new encode.
        assertEquals(com.arthenica.ffmpegkit.ReturnCode.SUCCESS, edit.viewModel.encodeResult.value!!.code)
    }

    @Test
    fun aVideoOnlyGalleryForSeveralPicksOffersDone() {
        // Unlike the first test, READ_MEDIA_VISUAL_USER_SELECTED is not granted.
        shadowOf(context as android.app.Application).grantPermissions(*IxmeRioEditorPermission.getPermissions(context).toTypedArray())
        val gallery = Robolectric.buildActivity(IxmeRioGalleryActivity::class.java,
            IxmeRioGalleryActivity.buildIntent(context, 3, true, 0.1, null)).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val menu = gallery.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu
        // == true also fails when the menu has no done item.
        assertTrue(menu.findItem(R.id.action_gallery_done)?.isVisible == true)
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.tvSelectedCount).visibility)
    }

    @Test
    fun modifyScreenShowsTheShortformsData() {
        val data = Gson().fromJson("""{"shortsId":"sf-9","shortsDetail":{"title":"Summer look","description":"Two steps","tags":["beach","hat"]}}""",
            IxmeRioShortformData::class.java)
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Started plainly, not for a result, so nextStartedActivity picks up the intent.
        IxmeRioVideoModifyActivity.startActivity(host, data)
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(IxmeRioVideoModifyActivity::class.java, intent).setup().get()

        assertEquals("Summer look", screen.findViewById<EditText>(R.id.etTitle).text.toString())
        assertEquals("Two steps", screen.findViewById<EditText>(R.id.etDescription).text.toString())
        val tagView = screen.findViewById<cloud.ixmerio.sdk.editor.upload.tag.IxmeRioTagView>(R.id.tagView)
        assertEquals(listOf("beach", "hat"), tagView.tagList)
        // a tap on a tag's remove icon (its right end) removes that tag
        val beach = (tagView.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        // A lone ACTION_UP at x = width − 1 and y = 1 lands on the tag's right end, where its
        // remove icon sits.
        beach.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, beach.width - 1f, 1f, 0))
        assertEquals(listOf("hat"), tagView.tagList)
        // Removing a tag counts as a change: the modify button turns selected.
        assertTrue(screen.findViewById<View>(R.id.btModify).isSelected)
    }
}
