/*
 * Drives the shortform flows end to end under Robolectric, with a backend server started before
 * each test and stopped after it. Each screen is reached the same way: take the intent that the
 * previous activity started from its shadow, build that activity, then idle until a view model
 * value, a view state or a handler callback shows the step has finished. Outcomes are checked
 * through handler callbacks, the requests the server recorded, the WebView's loaded URL and
 * evaluated script, and the latest dialog.
 */
package cloud.ixmerio.sdk.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.cover.IxmeRioCoverPickerActivity
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderActivity
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderHandler
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderMessenger
import cloud.ixmerio.sdk.editor.upload.IxmeRioVideoUploadActivity
import cloud.ixmerio.sdk.editor.views.IxmeRioShortformUploadContentView
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.stub.IxmeRioStandInServer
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The shortform editor (pick, edit, cover, upload), the web uploader page's events and the preview. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFfmpegRetriever::class])
class IxmeRioShortformEditorFlowTest {
    /**
     * Holds the generated video and image files; JUnit deletes the folder after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Assigned in setUp and stopped in tearDown, so every test talks to a server of its own.
     */
    private lateinit var server: IxmeRioStandInServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Built and moved to the resumed state on first use; JUnit makes a new test instance per test,
     * so each test gets a fresh host.
     */
    private val host by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        // tearDown stops the server through the same helper, so a test never sees another test's
        // recorded requests.
        server = EditorTestMedia.startBackend(context)
    }

    @After
    fun tearDown() {
        EditorTestMedia.stopBackend(server)
    }

    /** The activity [from] started last (Robolectric keeps one list of started activities and one of those started for a result). */
    private inline fun <reified T : Activity> next(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        // Pops the matching entry from the for-result list as well, so a later
        // nextStartedActivityForResult cannot hand back this intent again.
        shadowOf(from).nextStartedActivityForResult
        // setup() runs create, start and resume, so the returned activity's views and view model
        // exist before the caller touches them.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    @Test
    fun shortformEditorTakesAPickedVideoThroughEditorCoverAndUpload() {
        val video = EditorTestMedia.video(tmp.root)
        var done: IxmeRioEditorResultData? = null
        val errors = mutableListOf<IxmeRioCommonError>()
        IxmeRioShortformEditor(host).setHandler(object : IxmeRioShortformEditorHandler() {
            override fun onSuccess(activity: ComponentActivity, resultData: IxmeRioEditorResultData) { done = resultData }
            override fun onError(context: Context, error: IxmeRioCommonError) { errors += error }
        }).start()

        // The photo picker returns the video.
        val picker = shadowOf(host).nextStartedActivityForResult
        // Answers the picker's request as the picker would: RESULT_OK, with the generated file's
        // URI as the data.
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // The editor starts after the picker, once the filters are fetched (at once if an earlier start fetched them).
        EditorTestMedia.idleUntil { shadowOf(host).peekNextStartedActivity()?.component?.className == IxmeRioVideoEditorActivity::class.java.name }
        val editor = next<IxmeRioVideoEditorActivity>(host)
        // Drops the entry still queued on host after the editor's intent was taken, so it cannot
        // be read later as a new start.
        shadowOf(host).nextStartedActivity
        // The trim range is set only after the video info has loaded, so nothing that runs when
        // the info arrives can overwrite it.
        EditorTestMedia.idleUntil { editor.viewModel.videoInfo.value != null }
        editor.leftProgress = 0; editor.rightProgress = 3000
        editor.encodingButton.performClick()
        // Also stops on an error, so a failed encode ends the wait instead of waiting for a start
        // that never comes.
        EditorTestMedia.idleUntil { shadowOf(editor).peekNextStartedActivity() != null || errors.isNotEmpty() }

        val cover = next<IxmeRioCoverPickerActivity>(editor)
        // Next is pressed only once a cover bitmap exists and the seek bar is enabled.
        EditorTestMedia.idleUntil { cover.resultBitmap != null && cover.seekBar.isEnabled }
        cover.findViewById<android.view.View>(R.id.nextButton).performClick()
        EditorTestMedia.idleUntil { shadowOf(cover).peekNextStartedActivity() != null || errors.isNotEmpty() }

        val upload = next<IxmeRioVideoUploadActivity>(cover)
        upload.findViewById<IxmeRioShortformUploadContentView>(R.id.shortformUploadContentView).setTitle("Picked and edited")
        upload.findViewById<android.view.View>(R.id.btUpload).performClick()
        EditorTestMedia.idleUntil { done != null || errors.isNotEmpty() }

        // Checked before done!! so a failure shows the collected errors rather than a null
        // pointer.
        assertEquals(emptyList<IxmeRioCommonError>(), errors)
        assertEquals(3.0, EditorTestMedia.probe(File(done!!.localVideoUri.path!!)).seconds, 0.25)
        // single() also asserts that exactly one upload request reached the server; 3000 is the
        // 3000 - 0 ms trim.
        assertEquals(3000L, server.recorded("upload").single().body().asJsonObject["videoDuration"].asLong)
        assertEquals("Picked and edited", server.recorded("shortformCreate").single().body().asJsonObject["shorts"]
            .asJsonObject["shortsDetail"].asJsonObject["title"].asString)
        // The editor and cover screens finish themselves once the flow has moved on.
        assertTrue(editor.isFinishing && cover.isFinishing)
    }

    @Test
    fun webUploaderLoadsTheUgcPageAndPassesItsEventsToTheHandler() {
        val covers = mutableListOf<IxmeRioShortformData>()
        val commands = mutableListOf<String>()
        var closedBy: ComponentActivity? = null
        IxmeRioShortformUploader(host).setHandler(object : IxmeRioShortformUploaderHandler() {
            override fun onOpenCoverPicker(uploaderActivity: ComponentActivity, data: IxmeRioShortformData) { covers += data }
            // Stored in a property rather than a local so the test body can call upload on it
            // after the callback.
            override fun onOpenVideoEditor(uploaderActivity: ComponentActivity, messenger: IxmeRioShortformUploaderMessenger) { messengerHolder = messenger }
            override fun onEvent(context: Context, command: String, payload: Map<String, Any?>) { commands += command }
            override fun onSuccess(uploaderActivity: ComponentActivity) { closedBy = uploaderActivity }
        }).start()
        val screen = next<IxmeRioShortformUploaderActivity>(host)
        val webView = screen.findViewById<WebView>(R.id.shortformUploadContentWebView)
        // The URL is loaded asynchronously, so the test idles until the shadow has recorded one.
        EditorTestMedia.idleUntil { shadowOf(webView).lastLoadedUrl != null }
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        // The query is stripped so only the scheme, host and path are compared with the server's
        // /web/ugc page.
        assertEquals("${server.baseUrl()}/web/ugc", url.buildUpon().clearQuery().build().toString())
        // The payload query parameter carries the access key as a JSON "ak" field.
        assertTrue(url.getQueryParameter("payload")!!.contains("\"ak\":\"ak-demo\""))

        // The page commits, announces itself and sends its clicks through the bridge.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, url.toString())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("send('SET_SHOW_UGC_EDIT_PAGE'"))
        // The bridge object is the one the activity registered on the WebView under this
        // JavaScript name.
        val bridge = shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderWebInterface
        // Wraps the event name in the JSON envelope the page sends, then runs the main looper so
        // any work the bridge posted has run before the next step.
        fun page(name: String, payload: String?) {
            bridge.onReceiveIxmerioShortsEvent("{\"name\":\"$name\",\"metadata\":{\"type\":\"UGC\"}}", payload)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        page("ON_SHORTFORM_UGC_EDIT_INITIALIZED", null)
        page("SDK_UGC_CLICK_COVER_CHANGE", "{\"shorts\":{\"shortsId\":\"sf-2\"}}")
        page("SDK_UGC_CLICK_VIDEO_EDIT", null)
        messengerHolder!!.upload("sf-9")
        page("SDK_UGC_UPLOAD_COMPLETE", null)

        // Only the cover-change event carries shorts data; its payload's shortsId "sf-2" reaches
        // onOpenCoverPicker.
        assertEquals(listOf("sf-2"), covers.map { it.shortsId })
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("send('SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS', {\"shorts\":{\"id\":\"sf-9\"}})"))
        // Every page event reaches onEvent, in arrival order, including those also routed to a
        // dedicated callback.
        assertEquals(listOf("ON_SHORTFORM_UGC_EDIT_INITIALIZED", "SDK_UGC_CLICK_COVER_CHANGE", "SDK_UGC_CLICK_VIDEO_EDIT", "SDK_UGC_UPLOAD_COMPLETE"), commands)
        // SDK_UGC_UPLOAD_COMPLETE ends in onSuccess with the uploader screen itself.
        assertEquals(screen, closedBy)
    }

    private var messengerHolder: IxmeRioShortformUploaderMessenger? = null

    @Test
    fun previewFromTheUploadFormPlaysTheVideoWithTheFormsText() {
        val video = EditorTestMedia.video(tmp.root)
        val cover = EditorTestMedia.image(tmp.root, 320, 240)
        // Starts the upload form directly from a prepared result, skipping the picker, editor and
        // cover screens.
        IxmeRioVideoUploader(host).start(IxmeRioEditorResultData(null, Uri.fromFile(video), Uri.fromFile(cover), null, null, 320, 240, 5000L))
        val upload = next<IxmeRioVideoUploadActivity>(host)
        upload.findViewById<IxmeRioShortformUploadContentView>(R.id.shortformUploadContentView).apply {
            setTitle("Preview me"); setDescription("Before upload"); setTags(listOf("draft"))
        }
        upload.findViewById<android.view.View>(R.id.videoThumbnail).performClick()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Preview me", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Before upload", dialog.findViewById<TextView>(R.id.tvDesc).text.toString())
        val player = dialog.findViewById<IxmeRioExoPlayer>(R.id.player).player!!
        // The player plays the local file itself, so its media item's URI path equals the file's
        // absolute path.
        assertEquals(video.absolutePath, player.currentMediaItem!!.localConfiguration!!.uri.path)
    }
}
