/*
 * Runs the video editor screen on a generated clip and checks the files it writes by probing them
 * and hashing frames with ffmpeg. setUp starts the backend and resets the editor's static data and
 * handler before each test; the handler fills result or errors, and every wait loop polls those
 * two. The edit helper handles start, activity creation, the wait for video info, the edit, the
 * confirm tap and the error check, so each case only sets trim, speed, crop or filter values on
 * the activity. The later tests start the editor by hand so they can change the static data, drag
 * the range bar or stop the server part way through.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.stub.IxmeRioStandInServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowMediaPlayer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URL

/** The video editor screen trims, crops, speeds up and filters a real clip with ffmpeg. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFfmpegRetriever::class])
class IxmeRioVideoEditorTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: IxmeRioStandInServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Cleared at the start of each edit so a wait never returns the previous encode's result.
     */
    private var result: IxmeRioEditorResultData? = null
    /**
     * Never cleared inside a test, so one error fails the assertion in every later edit call in
     * that test.
     */
    private val errors = mutableListOf<IxmeRioCommonError>()
    private val host by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Before
    fun setUp() {
        server = EditorTestMedia.startBackend(context)
        // Robolectric's MediaPlayer seeks (as a picked filter does, to redraw the paused frame) only in media it knows: the 5 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        // The editor's data and handler are static, so every test resets them here; later tests
        // change fields on this object.
        IxmeRioVideoEditor.data = IxmeRioVideoEditorData(isCreatedShortform = false, outputResolution = IxmeRioVideoEditorResolution.RESOLUTION_360)
        IxmeRioVideoEditor.handler = object : IxmeRioVideoEditorHandler() {
            override fun onSuccess(activity: ComponentActivity, result: IxmeRioEditorResultData) { this@IxmeRioVideoEditorTest.result = result }
            override fun onError(context: Context, error: IxmeRioCommonError) { errors += error }
        }
    }

    @After
    fun tearDown() {
        EditorTestMedia.stopBackend(server)
    }

    /** Opens the editor on [video] with IxmeRioVideoEditor.start, applies [edit] and taps the confirm button. */
    private fun edit(video: File, edit: IxmeRioVideoEditorActivity.() -> Unit): IxmeRioEditorResultData {
        result = null
        IxmeRioVideoEditor(host).start(IxmeRioEditorLocalData(Uri.fromFile(video)))
        EditorTestMedia.idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(IxmeRioVideoEditorActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The edit block runs only after the video info has loaded, so its trim and crop values
        // are not overwritten when the info arrives.
        EditorTestMedia.idleUntil { activity.viewModel.videoInfo.value != null }
        activity.edit()
        activity.encodingButton.performClick()
        EditorTestMedia.idleUntil { result != null || errors.isNotEmpty() }
        assertEquals(emptyList<IxmeRioCommonError>(), errors)
        return result!!
    }

    @Test
    fun editorTrimsCropsChangesSpeedAndFilters() {
        val source = EditorTestMedia.video(tmp.root)

        // Trims 1000 to 3000 ms, so a 2.0 s file (within 0.25 s) and a duration of 2000 ms.
        val trimmed = edit(source) { leftProgress = 1000; rightProgress = 3000 }
        val trimmedProbe = EditorTestMedia.probe(File(trimmed.localVideoUri.path!!))
        assertEquals(2.0, trimmedProbe.seconds, 0.25)
        assertEquals(2000L, trimmed.duration)
        // The editor also writes a non-empty cover image next to the video.
        assertTrue(File(trimmed.localCoverImageUri.path!!).length() > 0)

        // The same 2000 ms range at rate 2 gives 2000 / 2 = 1000 ms, checked as 1.0 s.
        val faster = edit(source) { leftProgress = 1000; rightProgress = 3000; currentPlaybackRate = 2f }
        assertEquals(1.0, EditorTestMedia.probe(File(faster.localVideoUri.path!!)).seconds, 0.25)

        // The left half of the picture (160x240 of 320x240), a portrait crop, scaled to the chosen 360 px width.
        val cropped = edit(source) {
            leftProgress = 0; rightProgress = 2000; isEnabledCrop = true
            IxmeRioEdge.LEFT.coordinate = 0f; IxmeRioEdge.TOP.coordinate = 0f
            // Crop edges are view coordinates: half of the crop view's width and all of its height
            // select the left half of the picture.
            IxmeRioEdge.RIGHT.coordinate = cropVideoView.width / 2f; IxmeRioEdge.BOTTOM.coordinate = cropVideoView.height.toFloat()
        }
        val croppedProbe = EditorTestMedia.probe(File(cropped.localVideoUri.path!!))
        assertEquals(360, croppedProbe.width)
        // The 160x240 half is scaled to 360 wide: 360 / 160 = 2.25, and 240 * 2.25 = 540.
        assertEquals(540, croppedProbe.height)

        // The filter panel lists the server's filters; the first one, tapped, is encoded into the picture.
        val served = JsonParser.parseString(URL("${server.baseUrl()}/sdk/v1/ak-demo/video/edit/filters").readText())
            .asJsonObject["results"].asJsonArray.map { it.asJsonObject }
        val filtered = edit(source) {
            leftProgress = 1000; rightProgress = 3000
            val list = filterSelectView.findViewById<RecyclerView>(R.id.recyclerView)
            // The adapter fills asynchronously; the panel is opened only once it holds every
            // served filter.
            EditorTestMedia.idleUntil { list.adapter?.itemCount == served.size }
            filterButton.performClick()
            // Waits until the last row is bound, so every position has a view holder for the title
            // comparison.
            EditorTestMedia.idleUntil { list.findViewHolderForAdapterPosition(served.size - 1) != null }
            assertEquals(served.map { it["title"].asString },
                served.indices.map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString() })
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        }
        // Same 1000 to 3000 ms range as the trimmed file, so a different first-frame hash comes
        // from the filter alone.
        assertNotEquals(firstFrame(trimmed), firstFrame(filtered))
    }

    @Test
    fun aClipShorterThanTheMinimumCutKeepsItsWholeRangeWhenAHandleIsDragged() {
        // A minimum cut of 6000 ms is longer than the whole 5 s clip.
        IxmeRioVideoEditor.data.minVideoDuration = 6000L
        IxmeRioVideoEditor(host).start(IxmeRioEditorLocalData(Uri.fromFile(EditorTestMedia.video(tmp.root))))
        EditorTestMedia.idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(IxmeRioVideoEditorActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Touch positions are derived from the bar's width, so the test waits until layout has
        // given it one.
        EditorTestMedia.idleUntil { (activity.rangeSeekBar?.width ?: 0) > 0 }
        val bar = activity.rangeSeekBar!!
        // Presses at x 0, where the left handle sits, and drags it to the middle of the bar.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to bar.width / 2f, MotionEvent.ACTION_UP to bar.width / 2f).forEach { (action, x) ->
            bar.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, bar.height / 2f, 0))
        }
        // The selection stays at 0 to the full duration because no shorter cut is allowed.
        assertEquals(0L to activity.duration, bar.selectedMinValue to bar.selectedMaxValue)
    }

    @Test
    fun aFailedUploadOfTheEditedVideoIsReportedToTheHandler() {
        // With this flag set, the confirm tap goes on to an upload after encoding.
        IxmeRioVideoEditor.data.isCreatedShortform = true
        IxmeRioVideoEditor(host).start(IxmeRioEditorLocalData(Uri.fromFile(EditorTestMedia.video(tmp.root))))
        EditorTestMedia.idleUntil { shadowOf(host).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(IxmeRioVideoEditorActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        EditorTestMedia.idleUntil { activity.viewModel.videoInfo.value != null }
        // The config is loaded, then the server goes away before the upload.
        runBlocking { IxmeRioNetwork.getSafeShortsConfig() }
        server.stop()
        activity.leftProgress = 0; activity.rightProgress = 1000
        activity.encodingButton.performClick()
        EditorTestMedia.idleUntil { result != null || errors.isNotEmpty() }

        // Exactly one error is reported, and it carries the FAILED_ENCODING code.
        assertEquals(listOf(IxmeRioCommonErrorData.FAILED_ENCODING.code), errors.map { it.code })
    }

    /**
     * Runs ffmpeg on the file's first video frame in framemd5 format, writing to standard output,
     * so two files can be compared by their first frame.
     */
    private fun firstFrame(result: IxmeRioEditorResultData) =
        EditorTestMedia.run("ffmpeg", "-v", "error", "-i", result.localVideoUri.path!!, "-frames:v", "1", "-f", "framemd5", "-")
}
