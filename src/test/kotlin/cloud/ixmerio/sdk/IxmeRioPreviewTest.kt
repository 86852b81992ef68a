/*
 * Robolectric tests of the SDK's preview surfaces: the preview popup, the in-app PiP that moves
 * with the host from activity to activity, the embedded and swipe previews, and the
 * overlay-permission request. Each test starts a new IxmeRioStandInServer, points
 * IxmeRioNetworkModule at it and attaches the two providers to the test Application, so the SDK
 * starts as it would in a host app. tearDown resets the static IxmeRio state that tests change.
 * Results that arrive later are read through awaitMain, whose lambdas give null until the expected
 * state is there.
 */
package cloud.ixmerio.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.extension.updatePreviewDimensionsFromRatio
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.permission.IxmeRioPermissionManager
import cloud.ixmerio.sdk.permission.IxmeRioPermissionType
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

/** The live previews, shown on a host app's activities through IxmeRio and IxmeRioPreview. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPreviewTest {

    /**
     * Started in setUp and stopped in tearDown; the stream URLs in the assertions are built from
     * its baseUrl.
     */
    private lateinit var server: IxmeRioStandInServer
    /**
     * A getter, so each read returns the Application Robolectric made for the current test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every controller built by host or by the permission test, so tearDown can take each one
     * down. runCatching keeps a failing controller from stopping the others or the rest of
     * tearDown.
     */
    private val hosts = mutableListOf<ActivityController<ComponentActivity>>()

    @Before
    fun setUp() {
        // The base URL is set before the providers are attached, so it is already in place when
        // they run.
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        // attachInfo runs each provider's onCreate with the test Application as its context, as
        // the platform does when the process starts.
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
        // Parameters left by an earlier test are cleared before the access key is set.
        IxmeRio.clearParameters()
        IxmeRio.setAccessKey("ak-demo")
    }

    @After
    fun tearDown() {
        // The popup is hidden and the looper drained before the host activities are destroyed.
        IxmeRio.hidePreviewPopup()
        idle()
        hosts.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // These are process-wide statics. Without the reset, one test's network host config,
        // handler, preview options, PiP listener, PiP mode and Status would carry into the next
        // test.
        IxmeRioNetwork.hostConfig = null
        IxmeRio.handler = null
        IxmeRio.previewOptions = null
        IxmeRio.setOnPipSwitchListener(null)
        IxmeRio.setEnabledPictureInPictureMode(true)
        IxmeRio.status = IxmeRio.Status.None
        IxmeRioPreview.resetTransitioningFlag()
    }

    /**
     * setup() brings the activity to resumed and visible. Its controller goes into hosts for
     * tearDown.
     */
    private fun host(): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).also { hosts += it }.setup().get()

    /**
     * Runs the tasks that are already due on the main looper. Tasks posted for later stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The preview in a popup window that is on screen now, if any. */
    private fun shownPreview(): IxmeRioPreview? = WindowManagerGlobal.getInstance().windowViews
        .firstNotNullOfOrNull { it.findViewById<IxmeRioPreview>(R.id.preview) }

    /**
     * The SDK follows the activities of the one Application of a process; each test here has a
     * new one, and earlier tests may have left the user's "closed" state behind.
     */
    private fun freshGlobalPreviewManager() = IxmeRioGlobalPreviewManager.run {
        // Reflection reaches private members: registered is set to false, then
        // resetDismissalState, resumeAutoAttach and markAttachStateIdle are invoked in that order
        // on the manager object.
        javaClass.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(this, false)
        listOf("resetDismissalState", "resumeAutoAttach", "markAttachStateIdle").forEach {
            javaClass.getDeclaredMethod(it).apply { isAccessible = true }.invoke(this)
        }
    }

    /**
     * The query string is cut at the first '?', so "…/101-preview.m3u8?t=1" compares as
     * "…/101-preview.m3u8". The value is null while the player has no media item.
     */
    private val IxmeRioPreview.streamUrl: String?
        get() = playerView.player?.currentMediaItem?.localConfiguration?.uri?.toString()?.substringBefore('?')

    /**
     * A DOWN at (10, 10), then an UP at the same point 50 ms later. That is a short tap, well
     * under the long-press timeout.
     */
    private fun View.tap() {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    // ------------------------------------------------------------------ preview popup

    @Test
    fun previewPopupPlaysTheLiveStreamAndATapOpensThePlayer() {
        val activity = host()

        // The popup is requested here, but its preview is filled later, so the check below waits
        // for it.
        IxmeRio.showPreviewPopup(activity, IxmeRioPreviewData("ck-102"))

        // The wait ends only when a popup window holds the preview and its player has a media
        // item.
        val preview = awaitMain { shownPreview()?.takeIf { it.streamUrl != null } }!!
        assertTrue(IxmeRio.isShowingPreviewPopup())
        // The preview inside the popup uses the host activity as its context.
        assertSame(activity, preview.context)
        // For campaign ck-102 the server's stream is /media/live/102-preview.m3u8.
        assertEquals("${server.baseUrl()}/media/live/102-preview.m3u8", preview.streamUrl)
        // Shown once the live answer gave its ratio.
        assertEquals(View.VISIBLE, (preview.parent as View).visibility)

        (preview.parent as View).tap()

        // The tap must start IxmeRioPlayerActivity. landingCampaignKey reads the ck parameter of
        // its extra_web_url.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(IxmeRioPlayerActivity::class.java.name, opened.component?.className)
        assertEquals("ck-102", opened.landingCampaignKey())
    }

    @Test
    fun anEmptyCampaignKeyIsReportedToTheHostHandler() {
        // Collects every error the SDK gives the handler.
        val errors = mutableListOf<IxmeRioCommonError>()
        IxmeRio.setHandler(object : IxmeRioHandler() {
            override fun handleNavigation(context: Context, url: String) {}
            override fun onError(context: Context, error: IxmeRioCommonError) {
                errors += error
            }
        })

        // No wait follows this call, so the error must reach onError before showPreviewPopup
        // returns.
        IxmeRio.showPreviewPopup(host(), "")

        assertEquals(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY.code, errors.firstOrNull()?.code)
    }

    @Test
    fun hidePreviewPopupTakesThePopupAway() {
        IxmeRio.showPreviewPopup(host(), IxmeRioPreviewData("ck-101"))
        assertNotNull(awaitMain { shownPreview() })

        // idle lets any work that hidePreviewPopup posts on the main looper run before the windows
        // are checked.
        IxmeRio.hidePreviewPopup()
        idle()

        assertFalse(IxmeRio.isShowingPreviewPopup())
        assertEquals(null, shownPreview())
    }

    @Test
    fun thePreviewSizeHoldsWhenTheVideoRatioSwitchesBackAndForth() {
        // Fresh options, so the first size comes only from the ratio.
        IxmeRio.previewOptions = IxmeRioPreviewData("ck-101")
        fun sizeFor(ratio: String): Pair<Int, Int> {
            updatePreviewDimensionsFromRatio(ratio)
            return IxmeRio.previewOptions!!.run { width to height }
        }

        // Toggling 9:16 → 16:9 → 9:16 must give back the first pair. The computed size may depend
        // on the ratio alone, never on the size that was there before.
        val portrait = sizeFor("9:16")
        val landscape = sizeFor("16:9")

        assertEquals(portrait, sizeFor("9:16"))
        assertEquals(landscape, sizeFor("16:9"))
    }

    // ------------------------------------------------------------------ in-app PIP

    @Test
    fun inAppPipFollowsTheHostToItsNextActivity() {
        // Counts every onSwitch callback across the whole test.
        var switches = 0
        IxmeRio.setEnabledPictureInPictureMode(true, useInAppPip = true)
        IxmeRio.setPreviewOptions(IxmeRioPreviewData("ck-101"))
        IxmeRio.setOnPipSwitchListener(object : OnPipSwitchListener {
            override fun onSwitch() {
                switches++
            }
        })
        // The manager's registration and closed state outlive the previous test's Application, so
        // both are reset before play.
        freshGlobalPreviewManager()
        val first = host()
        // Opening the player makes the SDK follow the host's activities.
        IxmeRio.play(first, IxmeRioPlayerData("ck-101"))

        // The popup and the InAppPIP status are awaited separately, since each may arrive on a
        // later looper turn.
        IxmeRio.showInAppPip(first)
        idle()
        assertSame(first, awaitMain { shownPreview()?.context })
        assertNotNull(awaitMain { IxmeRio.Status.InAppPIP.takeIf { IxmeRio.status == it } })

        // The host moves on to its next screen.
        hosts.first().pause()
        // Only the first host is paused. Building the next host starts, resumes and shows it,
        // which is the step the popup must follow.
        val next = host()

        // takeIf keeps waiting until the shown preview's context is the new activity itself, not
        // just any preview.
        assertSame(next, awaitMain { shownPreview()?.context?.takeIf { it === next } })
        // The listener must have fired at least twice during the show and the move. More calls are
        // accepted.
        assertTrue(switches >= 2)

        // The PiP is closed so that no popup window is left for tearDown.
        IxmeRio.hideInAppPip()
        idle()
        assertFalse(IxmeRio.isShowingPreviewPopup())
    }

    @Test
    fun inAppPipClosedByTheUserShowsAgainWhenThePlayerReturnsToIt() {
        IxmeRio.setEnabledPictureInPictureMode(true, useInAppPip = true)
        IxmeRio.setPreviewOptions(IxmeRioPreviewData("ck-101"))
        // Without this reset, a closed state left by an earlier test could keep the PiP from
        // showing.
        freshGlobalPreviewManager()
        val activity = host()
        IxmeRio.play(activity, IxmeRioPlayerData("ck-101"))
        IxmeRio.showInAppPip(activity)
        assertNotNull(awaitMain { shownPreview() })

        // The user closes the in-app PiP; later the player goes back to it.
        IxmeRio.hideInAppPip()
        // After idle the popup window must be gone.
        idle()
        assertEquals(null, shownPreview())
        // show() is called on the manager directly. The closed state that hideInAppPip left must
        // not keep the PiP hidden.
        IxmeRioGlobalPreviewManager.show()

        // The PiP must come back on the same host activity.
        assertSame(activity, awaitMain { shownPreview()?.context })
    }

    // ------------------------------------------------------------------ embedded preview

    @Test
    fun anEmbeddedPreviewReportsItsPlayerStates() {
        val activity = host()
        val states = mutableListOf<IxmeRioExoPlayer.State>()
        var initialised = false
        // Both listeners are set before start, so neither the first state nor the initialise
        // callback can be missed.
        val preview = IxmeRioPreview(activity).apply {
            setOnPlaybackStateChanged { states += it }
            setOnInitializeListener { initialised = true }
        }
        activity.setContentView(preview)

        // The arguments are access key, campaign key, then "home".
        preview.start("ak-demo", "ck-101", "home")

        // The player reaches READY on the stand-in's HLS stream.
        assertNotNull(awaitMain { states.firstOrNull { it == IxmeRioExoPlayer.State.STATE_READY } })
        // The stream URL, with its query cut off, is the one the server gives for ck-101.
        assertEquals("${server.baseUrl()}/media/live/101-preview.m3u8", preview.streamUrl)
        // Checked after READY; by then the initialise listener must have run.
        assertTrue(initialised)

        // pause keeps the player but clears playWhenReady.
        preview.pause()
        assertFalse(preview.playerView.player!!.playWhenReady)
        // After release, currentMediaItem reads null. The safe call also gives null if release
        // drops the player itself.
        preview.release()
        assertEquals(null, preview.playerView.player?.currentMediaItem)
    }

    @Test
    fun aSwipePreviewPlaysTheCampaignOnItsMiddlePage() {
        val activity = host()
        val swipe = IxmeRioSwipePreview(activity)
        activity.setContentView(swipe)
        // The activity is given as the lifecycle owner before start.
        swipe.setLifecycleObserver(activity)

        // Here the campaign key comes first and the access key second, the reverse of
        // IxmeRioPreview.start.
        swipe.start("ck-102", "ak-demo")

        // swipe.preview is the preview on the middle page. The wait ends once it has a stream.
        val preview = awaitMain { swipe.preview?.takeIf { it.streamUrl != null } }
        assertEquals("${server.baseUrl()}/media/live/102-preview.m3u8", preview?.streamUrl)
        // release must hide the whole swipe view (GONE).
        swipe.release()
        assertEquals(View.GONE, swipe.visibility)
    }

    // ------------------------------------------------------------------ overlay permission

    @Test
    fun overlayPermissionIsAskedInTheSettingsAndTheAnswerReachesTheCallback() {
        // The controller is kept, not just the activity, because the test drives pause and resume
        // itself. It goes into hosts for teardown.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).also { hosts += it }.setup()
        val answers = mutableListOf<Boolean>()
        // The shadowed Settings reports the overlay permission as not granted.
        ShadowSettings.setCanDrawOverlays(false)

        // request must start the system overlay-settings screen. The callback answers once the
        // activity comes back, which pause().resume() simulates.
        IxmeRioPermissionManager.request(controller.get(), IxmeRioPermissionType.DRAW_OVERLAY) { answers += it }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        // The user comes back from the settings without granting it.
        controller.pause().resume()
        idle()
        // Exactly one answer, false, because canDrawOverlays was still false at the resume.
        assertEquals(listOf(false), answers)

        // Asked again, granted in the settings this time.
        IxmeRioPermissionManager.request(controller.get(), IxmeRioPermissionType.DRAW_OVERLAY) { answers += it }
        // Granted before the next resume, so the second callback gets true. The list of two
        // answers also shows the first callback was not called again.
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        idle()
        assertEquals(listOf(false, true), answers)
        assertTrue(IxmeRioPermissionManager.hasOverlayPermission(controller.get()))
    }

    /**
     * Parses the player's landing URL from extra_web_url and returns its ck parameter. For
     * "…/play?ck=ck-102" that gives "ck-102". If the extra is missing, the result is null.
     */
    private fun Intent.landingCampaignKey(): String? =
        getStringExtra("extra_web_url")?.let { android.net.Uri.parse(it).getQueryParameter("ck") }
}
