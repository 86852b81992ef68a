/*
 * Runs the SDK's player activity under Robolectric the way a host app would, calling IxmeRio's
 * static entry points against a local server whose base URL is given to the network module. Each
 * player is built from the intent that IxmeRio.play records on the shadow Application. The page
 * side is driven through the JavaScript interface registered on the web view. Results are read
 * back from the last loaded URL, the last evaluated script and the ExoPlayer's media item and
 * volume. IxmeRio keeps its options in static state, so setUp and tearDown set and restore them
 * around every test, and tests idle the main looper before checking results posted there.
 */
package cloud.ixmerio.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.res.Configuration
import android.net.Uri
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.stub.IxmeRioStandInServer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The live player, opened and driven through IxmeRio as a host app does. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPlayerTest {

    /**
     * A new server is started in every setUp and stopped in tearDown;
     * aPortraitCampaignStartsTheStreamOfItsLiveInfo builds its expected stream URL from this
     * server's baseUrl.
     */
    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Each controller built by open is added here before setup runs, so tearDown can wind it down;
     * runCatching there keeps one failing teardown from skipping the rest.
     */
    private val players = mutableListOf<ActivityController<IxmeRioPlayerActivity>>()

    /** A host's handler, recording the names of the SDK events it is given. */
    private val events = mutableListOf<String>()
    /**
     * Only tests that call setHandler use this handler: navigation is ignored, and each event name
     * is appended to events so the picture-in-picture test can check which events fired.
     */
    private val host = object : IxmeRioHandler() {
        override fun handleNavigation(context: Context, url: String) {}
        override fun onEvent(context: Context, data: IxmeRioLog.Data) {
            events += data.name
        }
    }

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        // Set before any play call so the SDK's requests go to this test's server rather than the
        // configured one.
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        // What the platform does at the host app's start: the SDK's init-only providers get the
        // Application as their context.
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
        // Clearing first means every test starts with no added landing parameters and with
        // "ak-demo" as the ak sent to the page.
        IxmeRio.clearParameters()
        IxmeRio.setAccessKey("ak-demo")
        // As on a device: the media volume is up (so the player is not muted by default) and the
        // auto-rotate setting exists.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
    }

    @After
    fun tearDown() {
        // Controllers are wound down in lifecycle order (pause, stop, destroy) so each activity
        // releases its player and web view before the next test.
        players.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        IxmeRioNetwork.hostConfig = null
        // The SDK keeps its options in static fields: put back the defaults.
        IxmeRio.handler = null
        IxmeRio.setEndpoint(null)
        IxmeRio.setPlayerScreenCaptureEnabled(true)
        IxmeRio.setMuteWhenPlayStart(false)
        IxmeRio.setResizeMode(IxmeRioResizeMode.CENTER_CROP)
        IxmeRio.setEnabledPictureInPictureMode(true)
    }

    /**
     * setup moves the activity through create, start and resume, so the web view has loaded the
     * landing URL by the time this returns.
     */
    private fun open(intent: Intent): IxmeRioPlayerActivity =
        Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, intent).also { players += it }.setup().get()

    /**
     * IxmeRio.play only records the start on the shadow Application; nextStartedActivity removes
     * that intent, so each call consumes exactly one start and later checks see only newer ones.
     */
    private fun openPlayer(campaignKey: String): IxmeRioPlayerActivity {
        IxmeRio.play(app, IxmeRioPlayerData(campaignKey))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IxmeRioPlayerActivity::class.java.name, intent.component?.className)
        return open(intent)
    }

    /**
     * Runs every task queued on the main looper, including scripts sent to the page and player
     * setup posted by the bridge.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val IxmeRioPlayerActivity.webView get() = findViewById<IxmeRioPlayerWebView>(R.id.playerWebView)
    private val IxmeRioPlayerActivity.landingUrl: Uri get() = Uri.parse(shadowOf(webView).lastLoadedUrl)
    /** The last script the SDK sent to the page (scripts run on the main looper: idle first). */
    private val IxmeRioPlayerActivity.lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript
    private val IxmeRioPlayerActivity.exoPlayer: ExoPlayer? get() = findViewById<IxmeRioExoPlayer>(R.id.playerView).player

    /** The page's side of the bridge: the landing page calls these methods. */
    private val IxmeRioPlayerActivity.page: IxmeRioAppInterface
        get() = shadowOf(webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface

    /** What the OS calls once the window has entered or left picture-in-picture. */
    private fun IxmeRioPlayerActivity.osPipChanged(inPip: Boolean) =
        onPictureInPictureModeChanged(inPip, Configuration(resources.configuration))

    /** The stream the player was given, without the request-identity query the SDK appends. */
    private val ExoPlayer.streamUrl get() = currentMediaItem!!.localConfiguration!!.uri.toString().substringBefore('?')

    // ------------------------------------------------------------------ play a live campaign

    @Test
    fun playOpensThePlayerOnTheLandingPageOfTheCampaign() {
        // Set before opening so the token is already present when the landing URL is built, where
        // it appears as tk.
        IxmeRio.setAuthToken("host-token")
        val activity = openPlayer("ck-102")

        val url = Uri.parse(shadowOf(activity.findViewById<IxmeRioPlayerWebView>(R.id.playerWebView)).lastLoadedUrl)
        assertEquals("ak-demo", url.getQueryParameter("ak"))
        assertEquals("ck-102", url.getQueryParameter("ck"))
        assertEquals("host-token", url.getQueryParameter("tk"))
    }

    @Test
    fun theStreamThePageSendsPlaysInTheVideoPlayer() {
        val activity = openPlayer("ck-102")

        // Stands in for the landing page calling the bridge; the player is created on the main
        // looper, so idle must run before exoPlayer is read.
        activity.page.SET_LIVE_STREAM_URL(STREAM)
        idle()

        val player = activity.exoPlayer!!
        assertEquals(STREAM, player.streamUrl)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun aPortraitCampaignStartsTheStreamOfItsLiveInfo() {
        val activity = openPlayer("ck-101")

        // No page call here: the stream comes from the campaign's live info fetched from the
        // server, which arrives asynchronously, so the test waits on the main thread until a
        // player appears.
        val player = awaitMain { activity.exoPlayer }
        assertEquals("${server.baseUrl()}/media/live/101.m3u8", player?.streamUrl)
    }

    @Test
    fun intentPlayBuildsThePlayerIntentWithoutStartingIt() {
        // A host starting the player itself has set its handler: without one the player refuses
        // to start (play installs a default handler, intentPlay does not).
        IxmeRio.setHandler(host)
        val intent = IxmeRio.intentPlay(app, IxmeRioPlayerData("ck-101"))

        // A null here shows that intentPlay built the intent without recording any start.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("ck-101", open(intent).landingUrl.getQueryParameter("ck"))
    }

    @Test
    fun playStartsNothingBeforeTheSdkIsInitialised() {
        // play starts nothing while the shared context is unset; the next test's setUp sets it
        // again when it attaches the providers.
        IxmeRioCommon.atomicContext.set(null) // as before the SDK's providers have run

        IxmeRio.play(app, IxmeRioPlayerData("ck-101"))

        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutAnAccessKeyNoLiveStreamIsStarted() {
        // A host that never called setAccessKey.
        IxmeRioCommon.setAccessKey(null)
        IxmeRio.clearParameters()

        val activity = openPlayer("ck-101")

        assertNull(activity.landingUrl.getQueryParameter("ak"))
        // The player is expected to stay absent for the whole 1.5 second wait, not merely to be
        // missing at the first check.
        assertNull(awaitMain(timeoutMs = 1500) { activity.exoPlayer })
    }

    // ------------------------------------------------------------------ control from the host

    @Test
    fun closeFinishesThePlayer() {
        val activity = openPlayer("ck-102")

        // close posts its work to the main looper, so idle runs before isFinishing and the CLOSING
        // status are checked.
        IxmeRio.close()
        idle()

        assertTrue(activity.isFinishing)
        assertEquals(IxmeRio.PlayerLifecycle.CLOSING, IxmeRio.getPlayerStatusLiveData().value?.playerLifecycle)
    }

    @Test
    fun muteAndUnmuteSilenceThePlayerAndTellThePage() {
        val activity = openPlayer("ck-102")
        activity.page.SET_LIVE_STREAM_URL(STREAM)
        idle()

        // Each call changes both the ExoPlayer volume (0 or 1) and the page, which gets
        // SET_VIDEO_MUTE through __receiveAppEvent.
        IxmeRio.mute()
        idle()
        assertEquals(0f, activity.exoPlayer!!.volume)
        assertEquals("window.__receiveAppEvent('SET_VIDEO_MUTE', true);", activity.lastScript)

        IxmeRio.unmute()
        idle()
        assertEquals(1f, activity.exoPlayer!!.volume)
        assertEquals("window.__receiveAppEvent('SET_VIDEO_MUTE', false);", activity.lastScript)
    }

    @Test
    fun sendCommandMessageReachesThePage() {
        val activity = openPlayer("ck-102")

        // The command and its map payload reach the page as one JSON object, as the expected
        // script shows.
        IxmeRio.sendCommandMessage("HOST_COUPON", mapOf("couponId" to "c-7"))
        idle()

        assertEquals(
            """window.__receiveAppEvent('SEND_COMMAND_MESSAGE', {"command":"HOST_COUPON","payload":{"couponId":"c-7"}});""",
            activity.lastScript
        )
    }

    @Test
    fun aStringCommandWithoutPayloadReachesThePageWithAnEmptyPayload() {
        val activity = openPlayer("ck-102")

        // Calls the deprecated String overload; an empty string arrives at the page as an empty
        // payload object.
        @Suppress("DEPRECATION")
        IxmeRio.sendCommandMessage("HOST_REFRESH", "")
        idle()

        assertEquals(
            """window.__receiveAppEvent('SEND_COMMAND_MESSAGE', {"command":"HOST_REFRESH","payload":{}});""",
            activity.lastScript
        )
    }

    @Test
    fun playingAnotherCampaignFromInAppPipLoadsItInTheKeptPlayer() {
        val activity = openPlayer("ck-102")
        try {
            // Status is forced to InAppPIP so play reuses the open player; the finally block puts
            // it back because tearDown does not reset status.
            IxmeRio.status = IxmeRio.Status.InAppPIP

            IxmeRio.play(app, IxmeRioPlayerData("ck-101"))
            idle()

            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("ck-101", activity.landingUrl.getQueryParameter("ck"))
        } finally {
            IxmeRio.status = IxmeRio.Status.None
        }
    }

    @Test
    fun anAddedParameterRidesOnTheNextPlaysUntilRemoved() {
        // A parameter added once appears on every later landing URL until removed; both openPlayer
        // calls here open separate activities, and tearDown closes both.
        IxmeRio.addParameter("shelf", "summer")
        assertEquals("summer", openPlayer("ck-102").landingUrl.getQueryParameter("shelf"))

        IxmeRio.removeParameter("shelf")
        assertNull(openPlayer("ck-102").landingUrl.getQueryParameter("shelf"))
    }

    @Test
    fun showShareDialogOpensTheShareSheetFromThePlayer() {
        openPlayer("ck-102")

        // The play intent was already consumed by openPlayer, so the next recorded start is the
        // chooser, which wraps a send intent carrying the URL as its text.
        IxmeRio.showShareDialog("https://shop.example/live/102")

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://shop.example/live/102", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aHostDialogIsShownHiddenAndClosedOverThePlayer() {
        val activity = openPlayer("ck-102")
        val dialog = DialogFragment()

        // The dialog is added under the tag "IxmeRio" once the main looper idles. Hide and show
        // change its visibility at once without removing it, and only close removes the fragment,
        // after another idle.
        IxmeRio.showDialogFragment(dialog)
        idle()
        assertSame(dialog, activity.supportFragmentManager.findFragmentByTag("IxmeRio"))
        assertTrue(dialog.dialog!!.isShowing)

        IxmeRio.hideDialogFragment()
        assertFalse(dialog.dialog!!.isShowing)
        IxmeRio.showDialogFragment()
        assertTrue(dialog.dialog!!.isShowing)

        IxmeRio.closeDialogFragment()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("IxmeRio"))
    }

    // ------------------------------------------------------------------ behaviour options

    @Test
    fun screenCaptureAndEndpointOptionsShapeThePlayerWindowAndPage() {
        IxmeRio.setPlayerScreenCaptureEnabled(false)
        IxmeRio.setEndpoint("https://landing.example/live.html")

        val activity = openPlayer("ck-102")

        // Turning screen capture off sets FLAG_SECURE on the player window; in Kotlin the infix
        // and binds tighter than !=, so the mask is applied before the comparison.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val url = activity.landingUrl
        assertEquals("landing.example", url.host)
        assertEquals("/live.html", url.path)
        // The endpoint replaces the landing host and path, while the campaign key is still
        // appended as ck.
        assertEquals("ck-102", url.getQueryParameter("ck"))
    }

    @Test
    fun muteAtStartAndFitResizeApplyToThePlayer() {
        // Both options are read when the player opens: FIT maps to the layout's RESIZE_MODE_FIT,
        // and mute-at-start is sent to the page on SYSTEM_INIT and applied as volume 0 once a
        // stream plays.
        IxmeRio.setMuteWhenPlayStart(true)
        IxmeRio.setResizeMode(IxmeRioResizeMode.FIT)
        val activity = openPlayer("ck-102")

        assertEquals(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            activity.findViewById<StyledPlayerView>(R.id.ixmeRioExoPlayerView).resizeMode
        )
        activity.page.SYSTEM_INIT()
        idle()
        assertEquals("window.__receiveAppEvent('SET_VIDEO_MUTE', true);", activity.lastScript)
        activity.page.SET_LIVE_STREAM_URL(STREAM)
        idle()
        assertEquals(0f, activity.exoPlayer!!.volume)
    }

    // ------------------------------------------------------------------ OS picture-in-picture

    @Test
    fun startAndStopPictureInPictureMoveThePlayerIntoPipAndBack() {
        IxmeRio.setHandler(host)
        val activity = openPlayer("ck-102")

        // Robolectric does not call onPictureInPictureModeChanged itself, so osPipChanged reports
        // the change as the OS would. Only then does isShowingOSPIP turn true, the page is told,
        // and one pip event reaches the host handler.
        IxmeRio.startPictureInPicture()
        idle()
        assertTrue(activity.isInPictureInPictureMode)
        activity.osPipChanged(true)
        idle()
        assertTrue(IxmeRio.isShowingOSPIP())
        assertEquals("window.__receiveAppEvent('ON_PIP_MODE_CHANGED', true);", activity.lastScript)
        assertEquals(listOf("player_to_pip_mode"), events.filter { it.contains("pip") })

        // Leaving picture-in-picture starts the player activity again, which the shadow
        // Application records; reporting the OS change then returns the status to Full.
        IxmeRio.stopPictureInPicture()
        idle()
        assertEquals(IxmeRioPlayerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        activity.osPipChanged(false)
        assertFalse(IxmeRio.isShowingOSPIP())
        assertEquals(IxmeRio.Status.Full, IxmeRio.getStatus())
    }

    @Test
    fun thePageEntersPipUnlessPipIsTurnedOff() {
        val activity = openPlayer("ck-102")

        // The option is changed after the player opened, which shows it is read each time the page
        // asks for picture-in-picture.
        IxmeRio.setEnabledPictureInPictureMode(false)
        activity.page.ENTER_PIP()
        idle()
        assertFalse(activity.isInPictureInPictureMode)

        IxmeRio.setEnabledPictureInPictureMode(true)
        activity.page.ENTER_PIP()
        idle()
        assertTrue(activity.isInPictureInPictureMode)
    }

    private companion object {
        /**
         * Contains no '?', so streamUrl returns it unchanged and the tests can compare it
         * directly.
         */
        const val STREAM = "https://cdn.example/live/102/master.m3u8"
    }
}
