package cloud.ixmerio.sdk.editor

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.edit.IxmeRioVideoEditorActivity
import cloud.ixmerio.sdk.editor.edit.crop.cropview.IxmeRioEdge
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** F2: the video editor screen trims, crops and speeds up a real clip with ffmpeg. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowFfmpegRetriever::class])
class IxmeRioVideoEditorTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: IxmeRioStandInServer
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var result: IxmeRioEditorResultData? = null
    private val errors = mutableListOf<IxmeRioCommonError>()

    @Before
    fun setUp() {
        server = EditorTestMedia.startBackend(context)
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

    /** Opens the editor on [video] as IxmeRioVideoEditor.start does, applies [edit] and taps the confirm button. */
    private fun edit(video: File, edit: IxmeRioVideoEditorActivity.() -> Unit): IxmeRioEditorResultData {
        result = null
        val intent = IxmeRioVideoEditorActivity.intent(context, IxmeRioEditorLocalData(Uri.fromFile(video)))
        val activity = Robolectric.buildActivity(IxmeRioVideoEditorActivity::class.java, intent).setup().get()
        EditorTestMedia.idleUntil { activity.viewModel.videoInfo.value != null }
        activity.edit()
        activity.encodingButton.performClick()
        EditorTestMedia.idleUntil { result != null || errors.isNotEmpty() }
        assertEquals(emptyList<IxmeRioCommonError>(), errors)
        return result!!
    }

    @Test
    fun editorTrimsCropsAndChangesSpeed() {
        val source = EditorTestMedia.video(tmp.root)

        val trimmed = edit(source) { leftProgress = 1000; rightProgress = 3000 }
        val trimmedProbe = EditorTestMedia.probe(File(trimmed.localVideoUri.path!!))
        assertEquals(2.0, trimmedProbe.seconds, 0.25)
        assertEquals(2000L, trimmed.duration)
        assertTrue(File(trimmed.localCoverImageUri.path!!).length() > 0)

        val faster = edit(source) { leftProgress = 1000; rightProgress = 3000; currentPlaybackRate = 2f }
        assertEquals(1.0, EditorTestMedia.probe(File(faster.localVideoUri.path!!)).seconds, 0.25)

        // The left half of the picture (160x240 of 320x240), a portrait crop, scaled to the chosen 360 px width.
        val cropped = edit(source) {
            leftProgress = 0; rightProgress = 2000; isEnabledCrop = true
            IxmeRioEdge.LEFT.coordinate = 0f; IxmeRioEdge.TOP.coordinate = 0f
            IxmeRioEdge.RIGHT.coordinate = cropVideoView.width / 2f; IxmeRioEdge.BOTTOM.coordinate = cropVideoView.height.toFloat()
        }
        val croppedProbe = EditorTestMedia.probe(File(cropped.localVideoUri.path!!))
        assertEquals(360, croppedProbe.width)
        assertEquals(540, croppedProbe.height)
    }

    @Test
    fun aServedFilterChangesTheEncodedPicture() {
        val source = EditorTestMedia.video(tmp.root, seconds = 2)
        // Opening the editor fetches the backend's filters for the filter panel.
        IxmeRioVideoEditor(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()).start(IxmeRioEditorLocalData(Uri.fromFile(source)))
        EditorTestMedia.idleUntil { IxmeRioVideoEditor.getFilters().isNotEmpty() }
        val mono = IxmeRioVideoEditor.getFilters().first { it.title == "Mono" }.content!!

        // What the filter panel does when the viewer picks "Mono".
        val filtered = EditorTestMedia.saturation(File(edit(source) { viewModel.selectFilter(mono) }.localVideoUri.path!!))

        val plain = EditorTestMedia.saturation(source)
        assertTrue("$filtered vs $plain", filtered < plain / 2)
    }
}
