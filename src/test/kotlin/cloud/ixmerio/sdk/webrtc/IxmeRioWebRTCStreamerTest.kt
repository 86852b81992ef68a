/*
 * These tests exercise the WebRTC streamer the way a host app does: IxmeRioWebRTCStreamer.play or
 * directPlay is called from a host ComponentActivity, the Intent it starts is caught with
 * shadowOf(host).nextStartedActivity, and that activity is then built with Robolectric. Results
 * are checked by polling the server's per-campaign streamer state with awaitMain. setUp points
 * IxmeRioNetworkModule at the server, sets up the auth provider, the access key and ANDROID_ID,
 * and installs a handler that collects SDK errors. tearDown winds down every activity that was
 * opened and clears the static SDK settings the tests change, so that no test inherits another's
 * token or auth.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.awaitMain
import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.permission.IxmeRioPermissionActivity
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.streamer.IxmeRioStreamer
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerData
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerNormalData
import cloud.ixmerio.stub.IxmeRioStandInServer
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The WebRTC streamer, started through IxmeRioWebRTCStreamer from a host activity as a host app does. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioWebRTCStreamerTest {

    private lateinit var server: IxmeRioStandInServer
    private lateinit var host: ComponentActivity
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every activity controller built here is kept, so tearDown can pause, stop and destroy each
     * one; the host is included.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * Errors the SDK hands to IxmeRioStreamer's handler; the refused directPlay test checks that
     * this list stays empty.
     */
    private val errors = mutableListOf<IxmeRioCommonError>()

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        // attachInfo gives the provider the test Application and runs its onCreate, the same step
        // the system takes for a provider declared in the manifest.
        IxmeRioAuthProvider().attachInfo(app, ProviderInfo())
        IxmeRioCommon.setAccessKey("ak-demo")
        // As on a device, which always has an ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        IxmeRioStreamer.setHandler(object : IxmeRioStreamer.Handler {
            override fun onError(context: android.content.Context, error: IxmeRioCommonError) { errors += error }
        })
        host = Robolectric.buildActivity(ComponentActivity::class.java).also { opened += it }.setup().get()
    }

    @After
    fun tearDown() {
        // Activities are closed newest first, and runCatching lets the rest close even when one of
        // them throws, for instance one already finished.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // These settings live on IxmeRioNetwork and IxmeRioCommon rather than on an instance, so
        // they would otherwise carry over into the next test.
        IxmeRioNetwork.hostConfig = null
        IxmeRioCommon.streamerToken = null
        IxmeRioCommon.customAuth = null
    }

    /**
     * With both permissions granted, play goes straight to the streamer activity; the
     * denied-permissions test leaves them ungranted to reach IxmeRioPermissionActivity instead.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * This returns null when nothing is started before the timeout, which is what the refused
     * directPlay test asserts.
     */
    private fun nextStarted(timeoutMs: Long = 15000): Intent? = awaitMain(timeoutMs) { shadowOf(host).nextStartedActivity }

    private fun <A : android.app.Activity> open(type: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    private fun state(ck: String): JsonObject = server.streamer().state(ck)
    /**
     * The status of the campaign's stream as the server sees it, for example IDLE, STREAMING or
     * STOPPED.
     */
    private fun streamStatus(ck: String) = state(ck).getAsJsonObject("stream").get("status").asString

    /** Opens the streamer for a campaign, permissions granted. */
    private fun openStreamer(ck: String): IxmeRioWebRTCStreamerActivity {
        grant()
        IxmeRioWebRTCStreamer.play(host, IxmeRioStreamerData(ck, false))
        val intent = nextStarted()!!
        assertEquals(IxmeRioWebRTCStreamerActivity::class.java.name, intent.component?.className)
        // The Intent the SDK started is used unchanged, so the activity receives exactly the
        // extras that play put in it.
        return open(IxmeRioWebRTCStreamerActivity::class.java, intent)
    }

    // Stops the ck-101 stream once the button is free again, and waits for the server to see it.
    private fun stopStream(activity: IxmeRioWebRTCStreamerActivity) {
        // A click is ignored while streamLock is held, so this waits for the lock to be released
        // first.
        awaitMain { activity.streamLock.get().not().takeIf { it } }
        activity.streamButton().performClick()
        // Stopping needs two steps: the button opens a confirmation dialog, and only its confirm
        // button stops the stream.
        activity.stopStreamAlertDialog.confirmButton.performClick()
        assertEquals("STOPPED", awaitMain { streamStatus("ck-101").takeIf { it == "STOPPED" } })
    }

    /** The stream button on the pager's native page. */
    private fun IxmeRioWebRTCStreamerActivity.streamButton() =
        awaitMain { streamerPager.findViewHolderForAdapterPosition(0) }!!.itemView.findViewById<android.view.View>(R.id.streamActionParent)

    // ------------------------------------------------------------------ stream a campaign

    @Test
    fun playWithPermissionsOpensTheStreamerOnTheStudioPageOfTheCampaign() {
        IxmeRioCommon.streamerToken = "stk-1"
        // These two values must come back on the studio page URL, as the stk and ebayUsername
        // query parameters.
        IxmeRioCommon.customAuth = mapOf("ebayUsername" to "seller")
        val activity = openStreamer("ck-101")

        // The studio page is at position 1 and is only bound once it is scrolled to; the lookup
        // below then waits for its view holder.
        activity.streamerPager.scrollToPosition(1)
        val studio = awaitMain { activity.streamerPager.findViewHolderForAdapterPosition(1) }!!.itemView.findViewById<WebView>(R.id.webView)
        val url = Uri.parse(awaitMain { shadowOf(studio).lastLoadedUrl })
        assertEquals("/studio.html", url.path)
        assertEquals("ak-demo", url.getQueryParameter("ak"))
        assertEquals("ck-101", url.getQueryParameter("ck"))
        assertEquals("stk-1", url.getQueryParameter("stk"))
        assertEquals("seller", url.getQueryParameter("ebayUsername"))
        // The broadcaster's device is registered with the streamer API.
        assertNotNull(awaitMain { server.streamer().device(activity.deviceId) })
    }

    @Test
    fun readyThenStartStreamsTheCampaignAndStopEndsTheStream() {
        val activity = openStreamer("ck-101")
        val button = activity.streamButton()

        // A single click runs the whole start sequence; the test does not click again.
        button.performClick()
        // ready, the 3-2-1 countdown, then the WebRTC connection: the server's stream is live.
        assertNotNull(awaitMain { streamStatus("ck-101").takeIf { it == "STREAMING" } })
        assertEquals("ONAIR", awaitMain { state("ck-101").get("campaignStatus").asString.takeIf { it == "ONAIR" } })
        assertTrue(activity.isStreaming)
        // The status samples sent while streaming carry the verbose log of the signalling.
        val verbose = awaitMain { state("ck-101").getAsJsonObject("stream").getAsJsonObject("verbose") }!!
        assertTrue(verbose.getAsJsonArray("logs").any { it.asJsonObject.get("l").asString == "connection CONNECTED" })

        stopStream(activity)
        // A stream stopped from the app is marked canceled on the server, and is not just left
        // without a status.
        assertTrue(state("ck-101").getAsJsonObject("stream").get("canceled").asBoolean)
        // isStreaming turns false only some time after the server reports STOPPED, so it is polled
        // rather than read once.
        assertEquals(false, awaitMain { activity.isStreaming.takeIf { !it } })
    }

    @Test
    fun aStoppedStreamCanBeStartedAgainAfterTheScreenPausedAndResumed() {
        val activity = openStreamer("ck-101")
        val button = activity.streamButton()
        button.performClick()
        assertNotNull(awaitMain { streamStatus("ck-101").takeIf { it == "STREAMING" } })
        stopStream(activity)
        // The lock is held again after a stop, so the restart click waits until the lock is free.
        awaitMain { activity.streamLock.get().not().takeIf { it } }

        // opened.last() is the streamer activity built by openStreamer; pausing and resuming it
        // must not leave the old button unable to start a stream.
        opened.last().pause().resume()
        // The button found before the pause is reused, so the same view must still work after
        // resume.
        button.performClick()

        assertNotNull(awaitMain { streamStatus("ck-101").takeIf { it == "STREAMING" } })
    }

    @Test
    fun deniedPermissionsReachTheListenerAndNothingStarts() {
        // No grant here, so play opens the permission activity rather than the streamer.
        IxmeRioWebRTCStreamer.play(host, IxmeRioStreamerData("ck-101", false))
        val ask = nextStarted()!!
        assertEquals(IxmeRioPermissionActivity::class.java.name, ask.component?.className)

        val permissionActivity = open(IxmeRioPermissionActivity::class.java, ask)
        // The denial is fed straight into the activity's result callback, as the system would
        // deliver it after the user refuses both permissions.
        permissionActivity.onRequestPermissionsResult(
            42,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        )

        assertEquals(app.getString(R.string.ixmerio_webrtc_toast_need_access_permissions), ShadowToast.getTextOfLatestToast())
        // All started intents are drained in one pass, so the app-details settings Intent is found
        // whatever its position in the list.
        val started = generateSequence { shadowOf(host).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        assertTrue(started.none { it.component?.className == IxmeRioWebRTCStreamerActivity::class.java.name })
        // Nothing reached the server, so the stream is still in its starting state.
        assertEquals("IDLE", streamStatus("ck-101"))
    }

    // ------------------------------------------------------------------ direct streaming

    @Test
    fun directPlayWithoutCampaignCreatesOneAndStreamsWithTheV2StudioPage() {
        grant()
        // With no campaign given, directPlay has the server create one before it starts the
        // activity.
        IxmeRioWebRTCStreamer.directPlay(host, IxmeRioStreamerNormalData())
        val intent = nextStarted()!!
        assertEquals(IxmeRioWebRTCDirectStreamerActivity::class.java.name, intent.component?.className)
        // The created campaign's key travels in the extra_campaign_key extra, and the campaign is
        // already READY before the activity opens.
        val ck = intent.getStringExtra("extra_campaign_key")!!
        assertEquals("READY", state(ck).get("campaignStatus").asString)

        val activity = open(IxmeRioWebRTCDirectStreamerActivity::class.java, intent)
        val url = Uri.parse(awaitMain { shadowOf(activity.directWebView).lastLoadedUrl })
        // Direct streaming loads the studio_v2 page, not the studio.html page that the campaign
        // streamer's pager shows.
        assertEquals("/web/studio_v2", url.path)
        assertEquals(ck, url.getQueryParameter("ck"))
        assertEquals("ak-demo", url.getQueryParameter("ak"))
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    fun directPlayWhoseCampaignCannotBeMadeStartsNothing() {
        grant()
        IxmeRioCommon.setAccessKey("ak-unknown")
        IxmeRioWebRTCStreamer.directPlay(host, IxmeRioStreamerNormalData())
        // The server refuses the key (401): a network failure, not an SDK error, so the handler hears nothing.
        assertNull(nextStarted(timeoutMs = 2000))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun directStreamingTellsThePageAndStopConfirmedEndsTheCampaign() {
        grant()
        // The activity is built from its own intent factory for an existing campaign, which skips
        // directPlay and campaign creation.
        val activity = open(IxmeRioWebRTCDirectStreamerActivity::class.java, IxmeRioWebRTCDirectStreamerActivity.intent(host, "ck-101"))
        // The action button is only clicked after the view model reports that it has initialised.
        awaitMain { activity.viewModel.isInitLiveData.value?.takeIf { it } }

        activity.directStreamActionParent.performClick()
        assertNotNull(awaitMain { streamStatus("ck-101").takeIf { it == "STREAMING" } })
        // The page hears that streaming started and, from the timer, the elapsed time.
        val scripts = { shadowOf(activity.directWebView).lastEvaluatedJavascript ?: "" }
        assertNotNull(awaitMain { scripts().takeIf { it.contains("ON_CHANGED_STREAMING_STATUS") } })

        // Stopping also has to wait for the stream lock, as in stopStream.
        awaitMain { activity.streamLock.get().not().takeIf { it } }
        activity.directStreamActionParent.performClick()
        activity.stopStreamAlertDialog.confirmButton.performClick()
        // A confirmed stop in direct streaming ends the campaign itself (ENDED), where the
        // campaign streamer only stops the stream.
        assertEquals("ENDED", awaitMain { state("ck-101").get("campaignStatus").asString.takeIf { it == "ENDED" } })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSecondDeviceIsRefusedWhileOneStreamsUntilDropped() {
        val activity = openStreamer("ck-101")
        activity.streamButton().performClick()
        assertNotNull(awaitMain { streamStatus("ck-101").takeIf { it == "STREAMING" } })

        // Another phone asks to stream the same campaign: refused, then it drops the first stream.
        val other = IxmeRioWebRTCStreamerViewModel(
            activity.lifecycle, "ck-101",
            cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl(),
            cloud.ixmerio.sdk.network.IxmeRioNetworkStreamerServiceImpl(), activity.sharedPreferences
        )
        // A second view model with its own device id asks to stream the campaign that the first
        // device is already streaming.
        other.ready("other-device")
        assertEquals(false, awaitMain { other.readyAlertLiveData.value?.isSuccessful })
        // readyFailedLiveData is set together with the failed alert, which is the state where the
        // drop option applies.
        assertEquals(true, other.readyFailedLiveData.value)

        // dropAndReady takes over the campaign; afterwards the server lists the second device as
        // the one streaming.
        other.dropAndReady("other-device")
        assertNotNull(awaitMain { other.readyProcessLiveData.value?.takeIf { it.isSuccessful } })
        assertEquals("other-device", state("ck-101").getAsJsonObject("stream").get("deviceId").asString)
    }
}
