/*
 * Robolectric tests of VideoViewActivity, the player screen built around IxmeRioPlayerWebView and
 * opened through IxmeRio.videoViewIntent. The first test checks that the page's SHOW_NATIVE_DEBUG
 * event adds one IxmeRioLogViewer to the video container, listing the landing URL, the app version
 * and the SDK version, and that its close button removes it. The second test checks that the
 * native player stays at volume 0 after IxmeRio.unmute when mixing with others is off and the
 * intent was made with true. Both tests act as the page by calling the object registered as
 * IxmeRioAppInterface directly.
 */
package cloud.ixmerio.sdk

import android.app.Application
import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Looper
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.logger.IxmeRioLogAdapter
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The log viewer in its place: the page's SHOW_NATIVE_DEBUG opens the log viewer over the legacy VideoView player. */
@RunWith(RobolectricTestRunner::class)
class VideoViewActivityTest {

    /**
     * Initialised with the field, so a new server starts for each test instance, which JUnit makes
     * per test. It is stopped in tearDown.
     */
    private val server = IxmeRioStandInServer.start()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        server.stop()
        // Fixed log lines and the mix-with-others setting are process-wide, so both are reset for
        // the next test.
        IxmeRioLogViewer.clearFixedLogs()
        IxmeRio.setMixWithOthers(true)
    }

    /** The SDK started by its providers against the stand-in, with ck-102's keys set. */
    private fun startSdk() {
        // The base URL is set before the providers attach, as in the other SDK tests. The campaign
        // key ck-102 is what the landing URL is checked for.
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
        IxmeRio.setAccessKey("ak-demo")
        IxmeRio.setCampaignKey("ck-102")
    }

    /**
     * Ten rounds of a 30 ms sleep followed by draining the main looper, about 300 ms in all. Each
     * sleep gives other threads time to post results that the following drain then runs.
     */
    private fun idle() = repeat(10) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePageCommandShowNativeDebugOpensTheLogViewerOverThePlayer() {
        startSdk()
        val commands = mutableListOf<String>()
        IxmeRio.setHandler(object : IxmeRioHandler() {
            override fun handleNavigation(context: Context, url: String) {}
            override fun onReceivedCommand(context: Context, command: String, data: JSONObject) {
                commands += "$command ${data.optString("name")}"
            }
        })

        // As IxmeRio.java started the old player.
        val intent = IxmeRio.videoViewIntent(app, false)
        // setup() creates and resumes the activity, and the web view records the URL it loads.
        val controller = Robolectric.buildActivity(VideoViewActivity::class.java, intent).setup()
        val activity = controller.get()
        val webView = activity.findViewById<IxmeRioPlayerWebView>(R.id.webView)
        val landing = shadowOf(webView).lastLoadedUrl
        // The landing URL must begin with the intent's url extra and contain ck=ck-102. The URL
        // itself is the failure message.
        assertTrue(landing, landing.startsWith(intent.getStringExtra("url")!!) && "ck=ck-102" in landing)
        // The old event log reaches the host as an EVENT_LOG command.
        assertTrue(commands.toString(), "EVENT_LOG player_start" in commands)

        // The interface object the activity registered under IxmeRioAppInterface is taken from the
        // shadow web view and called as page script would call it.
        val page = shadowOf(webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
        // The event JSON has name SHOW_NATIVE_DEBUG and an empty metadata.type. The second
        // argument is an empty JSON object.
        val event = JSONObject().put("name", "SHOW_NATIVE_DEBUG").put("metadata", JSONObject().put("type", "")).toString()
        page.onReceiveIxmerioEvent(event, "{}")
        idle()

        val container = activity.findViewById<ConstraintLayout>(R.id.videoViewContainer)
        // single() fails if the container holds no log viewer or more than one.
        val viewer = (0 until container.childCount).map(container::getChildAt).filterIsInstance<IxmeRioLogViewer>().single()
        // The messages the viewer's list shows, in adapter order.
        val shown = (viewer.findViewById<RecyclerView>(R.id.recyclerView).adapter as IxmeRioLogAdapter).currentList.map { it.message }
        // Exactly three entries, in this order: landing URL, app version, SDK version.
        assertEquals(listOf("player landing url >> $landing", "APP Version = ${IxmeRio.getAppVersion()}",
            "SDK Version = ${IxmeRio.getSDKVersion()}"), shown)

        viewer.findViewById<Button>(R.id.btClose).performClick()
        // After the close click, no log viewer is left among the container's children.
        assertTrue((0 until container.childCount).none { container.getChildAt(it) is IxmeRioLogViewer })
        controller.pause().stop().destroy()
    }

    @Test
    fun aPreviewPipStaysSilentWhenTheHostUnmutes() {
        startSdk()
        // Mixing is turned off before the activity is built, so the screen starts with this
        // setting.
        IxmeRio.setMixWithOthers(false)
        val controller = Robolectric.buildActivity(VideoViewActivity::class.java, IxmeRio.videoViewIntent(app, true)).setup()
        val activity = controller.get()
        val page = shadowOf(activity.findViewById<IxmeRioPlayerWebView>(R.id.webView)).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
        // The page hands the native player a live stream URL.
        page.SET_LIVE_STREAM_URL("https://cdn.example/live/102/master.m3u8")
        idle()

        IxmeRio.unmute()
        idle()
        // The player's volume must still read 0 after unmute.
        assertEquals(0f, activity.findViewById<IxmeRioExoPlayer>(R.id.playerView).getVolume())
        controller.pause().stop().destroy()
    }
}
