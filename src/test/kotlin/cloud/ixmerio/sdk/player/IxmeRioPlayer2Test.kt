/*
 * Tests the player as a host app drives it: starting play or WebRTC play, the preview popup and
 * the embeddable IxmeRioPlayerView. Each test starts a fresh local server and points the network
 * base URL at it. It then attaches the auth and content providers by hand and installs the access
 * key and a handler that records navigation URLs and error codes. IxmeRioPlayer.play only starts
 * an intent, so openStarted pops that intent and builds the activity from it. The tests stand in
 * for the page by calling the JavaScript interface object registered on the player's WebView.
 * tearDown destroys every controller kept in opened, stops the server and clears hostConfig.
 */
package cloud.ixmerio.sdk.player

import cloud.ixmerio.sdk.awaitMain
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioPlayerData
import cloud.ixmerio.sdk.IxmeRioPlayerHandler
import cloud.ixmerio.sdk.IxmeRioPlayerPreview
import cloud.ixmerio.sdk.IxmeRioPlayerPreviewData
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.IxmeRioPlayerBridgeInterface
import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayer
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayerActivity
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCPlayerView
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The second-generation player, driven through IxmeRioPlayer / IxmeRioWebRTCPlayer as a host app does. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPlayer2Test {

    /**
     * Replaced in every setUp, so one test's recorded requests are never seen by another.
     */
    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every activity controller built here, started players and plain host activities alike, so
     * tearDown can destroy each of them.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * Filled by the host handler's handleNavigation; assertions compare it with the URL the page
     * sent.
     */
    private val navigations = mutableListOf<String>()
    /**
     * Only error codes are kept, so tests check membership or emptiness by code.
     */
    private val errors = mutableListOf<Int>()
    /**
     * Given to IxmeRioPlayer in setUp and to each embedded view in embed, so both paths report
     * into the same two lists.
     */
    private val host = object : IxmeRioPlayerHandler() {
        override fun handleNavigation(context: Context, url: String) {
            // Stored exactly as received, so the trimming test shows that the SDK itself removed
            // the surrounding spaces.
            navigations += url
        }
        override fun onError(context: Context, error: IxmeRioCommonError) {
            errors += error.code
        }
    }

    @Before
    fun setUp() {
        // A fresh server per test keeps recorded requests and served state separate between tests.
        server = IxmeRioStandInServer.start()
        // Sends every SDK request in the test to the local server rather than a real backend.
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        // Providers are attached with an empty ProviderInfo, giving the SDK the Application
        // context it would otherwise get when the platform creates them.
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
        // Clears parameters a previous test may have left on IxmeRio before this test's key and
        // handler are set.
        IxmeRio.clearParameters()
        IxmeRioPlayer.setAccessKey("ak-demo")
        IxmeRioPlayer.setHandler(host)
        // Music volume starts at 5, so the muting test's later moves to 6, 4 and 0 are each a real
        // change that observers can see.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
    }

    @After
    fun tearDown() {
        // Each controller is torn down inside its own runCatching, so one that fails to pause or
        // stop neither skips the rest nor hides the test's result.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // Reset so no host configuration fetched from this test's server carries over to the next.
        IxmeRioNetwork.hostConfig = null
    }

    /**
     * Runs the tasks queued on the main looper; tests call it after actions whose effects are
     * posted rather than run inline.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openStarted(): IxmeRioWebRTCPlayerActivity {
        // nextStartedActivity removes the intent from the queue, so a later call in the same test
        // returns the activity started after this one.
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(IxmeRioWebRTCPlayerActivity::class.java.name, intent.component?.className)
        // The activity is built from the captured intent, so the extras play put into it reach
        // onCreate.
        val controller = Robolectric.buildActivity(IxmeRioWebRTCPlayerActivity::class.java, intent)
        opened += controller
        return controller.setup().get()
    }

    /**
     * The last URL loaded into the player WebView, parsed so tests can read its query parameters.
     */
    private val IxmeRioWebRTCPlayerActivity.landingUrl: Uri
        get() = Uri.parse(shadowOf(findViewById<IxmeRioPlayerWebView>(R.id.playerWebView)).lastLoadedUrl)

    // ------------------------------------------------------------------ play a campaign

    @Test
    fun playOpensTheSecondGenerationPlayerWithTheHlsStreamOfTheCampaign() {
        // The campaign key is passed only through IxmeRioPlayerData; the test then follows it to
        // the landing URL and the stream.
        IxmeRioPlayer.play(app, IxmeRioPlayerData("ck-101"))
        val activity = openStarted()

        // The key appears in the landing page URL as the ck parameter.
        assertEquals("ck-101", activity.landingUrl.getQueryParameter("ck"))
        val exo = activity.findViewById<IxmeRioExoPlayer>(R.id.playerNormalView)
        // Waits until the ExoPlayer view has a current media item and reads the URI it was given.
        val stream = awaitMain { exo.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
        // Any query string is cut off with substringBefore, so only the scheme, host and path to
        // the campaign's m3u8 are compared.
        assertEquals("${server.baseUrl()}/media/live/101.m3u8", stream?.substringBefore('?'))
    }

    @Test
    fun anRtcCampaignIsPlayedOverWebRtcWithTheSignallingServer() {
        // The WebRTC entry point with an RTC campaign, which should negotiate through the server's
        // signalling endpoint.
        IxmeRioWebRTCPlayer.play(app, IxmeRioPlayerData("ck-103"))
        val activity = openStarted()

        // Waits for a recorded rtcSignaling request whose command field is answer, which is the
        // SDK's reply in the exchange.
        val answer = awaitMain { server.recorded("rtcSignaling").firstOrNull { it.body().asJsonObject["command"].asString == "answer" } }
        assertNotNull(answer)
        // The answer's SDP must contain the standard a=recvonly attribute, meaning the player only
        // receives media.
        assertTrue(answer!!.body().asJsonObject["sdp"].asJsonObject["sdp"].asString.contains("a=recvonly"))
        // The WebRTC surface is shown for this campaign.
        assertEquals(android.view.View.VISIBLE, activity.findViewById<IxmeRioWebRTCPlayerView>(R.id.playerWebRTCView).visibility)
    }

    @Test
    fun forALandscapeCampaignTheStreamIsTheOneThePageSends() {
        IxmeRioPlayer.play(app, IxmeRioPlayerData("ck-102")) // 16:9: its live info starts no stream
        val activity = openStarted()
        // The object the SDK registered under the name IxmeRioAppInterface; calling it stands in
        // for the page's script.
        val page = shadowOf(activity.findViewById<IxmeRioPlayerWebView>(R.id.playerWebView))
            .getJavascriptInterface("IxmeRioAppInterface") as cloud.ixmerio.sdk.IxmeRioPlayerBridgeInterface

        // The HLS view; it becomes visible only after the campaign's live info has switched the
        // player over.
        val exo = activity.findViewById<IxmeRioExoPlayer>(R.id.playerNormalView)
        // the player starts as WebRTC; the campaign's live info switches it to HLS
        awaitMain { exo.takeIf { it.visibility == android.view.View.VISIBLE } }
        // First argument is the event (name plus metadata type SDK), second its payload carrying
        // the URL the page chose.
        page.onReceiveIxmerioEvent("""{"name":"SET_LIVE_STREAM_URL","metadata":{"type":"SDK"}}""", """{"liveStreamUrl":"${server.baseUrl()}/media/live/page.m3u8"}""")

        // The stream is checked only after the page's event, so the player must be playing the
        // page's URL and not the campaign's.
        val stream = awaitMain { exo.player?.currentMediaItem?.localConfiguration?.uri?.toString() }
        assertEquals("${server.baseUrl()}/media/live/page.m3u8", stream?.substringBefore('?'))
    }

    @Test
    fun leavingForTheShareChooserKeepsThePlayerOutOfPip() {
        // A portrait campaign, played through the HLS path before the share event arrives.
        IxmeRioPlayer.play(app, IxmeRioPlayerData("ck-101"))
        val activity = openStarted()
        val page = shadowOf(activity.findViewById<IxmeRioPlayerWebView>(R.id.playerWebView))
            .getJavascriptInterface("IxmeRioAppInterface") as cloud.ixmerio.sdk.IxmeRioPlayerBridgeInterface

        // The page asks to share with a campaign key and a share URL in the payload.
        page.onReceiveIxmerioEvent("""{"name":"ON_CLICK_SHARE_BUTTON","metadata":{"type":"SDK"}}""",
            """{"campaignKey":"ck-101","shareUrl":"https://s.example/ck-101"}""")
        // The chooser is started from posted work, so the looper runs before the started intent is
        // read.
        idle()
        // The player's own intent was already taken by openStarted, so the next one is the
        // chooser.
        val chooser: Intent = shadowOf(app).nextStartedActivity
        // The share URL is the EXTRA_TEXT of the intent wrapped inside the chooser's EXTRA_INTENT.
        assertEquals("https://s.example/ck-101", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getStringExtra(Intent.EXTRA_TEXT))
        // The chooser's start raises the user-leave hint.
        @Suppress("UNCHECKED_CAST")
        (opened.last() as ActivityController<IxmeRioWebRTCPlayerActivity>).userLeaving()
        // Lets any work posted from onUserLeaveHint run before the PiP state is read.
        idle()
        // Leaving for the chooser must not put the player into picture-in-picture.
        assertFalse(activity.isInPictureInPictureMode)
    }

    /** The page's SET_CONF of a 9:16 campaign in portrait and of a 16:9 one in landscape. */
    private val campaignShapes = listOf(
        Triple("ck-101", """{"isReplay":false,"videoAspectRatio":"9:16"}""", "port"),
        Triple("ck-102", """{"isReplay":false,"videoAspectRatio":"16:9"}""", "land"))

    /** The layout pass the window would run next. */
    private fun layOut(screen: View) {
        // Runs posted work first so views added or resized by the page's configuration exist
        // before measuring.
        idle()
        // The display metrics follow the qualifiers set in the test, so port and land give
        // different sizes.
        val size = screen.resources.displayMetrics
        // An EXACTLY spec forces the root to the full display size instead of letting it choose.
        fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
        // Measured and laid out from the root view, so every descendant gets sizes from this pass.
        screen.rootView.measure(exactly(size.widthPixels), exactly(size.heightPixels))
        // The root is placed at the origin with the same size it was measured with.
        screen.rootView.layout(0, 0, size.widthPixels, size.heightPixels)
    }

    /** The video, its poster and its error still fill their parent, as the code sizes them. */
    private fun assertFillTheirParent(vararg views: View) = views.forEach {
        // The check is against the direct parent, not the screen.
        val parent = it.parent as View
        // A parent with a non-zero size is required, otherwise a zero-sized child would pass the
        // equality below trivially.
        assertTrue(parent.width > 0 && parent.height > 0)
        // Width and height are compared as one pair, so a mismatch in either fails with both
        // shown.
        assertEquals(parent.width to parent.height, it.width to it.height)
    }

    @Test
    fun afterThePagesConfigurationThePlayerIsLaidOutAndPlaysOn() = campaignShapes.forEach { (ck, conf, screen) ->
        RuntimeEnvironment.setQualifiers("+$screen")
        // Runs once per row of campaignShapes, the qualifier having been set to that row's
        // orientation just before.
        IxmeRioPlayer.play(app, IxmeRioPlayerData(ck))
        // Each iteration opens its own player activity, and all of them are destroyed in tearDown.
        val activity = openStarted()
        (shadowOf(activity.findViewById<IxmeRioPlayerWebView>(R.id.playerWebView))
            .getJavascriptInterface("IxmeRioAppInterface") as IxmeRioPlayerBridgeInterface).SET_CONF(conf)
        // The whole window is laid out from the decor view, just after the page's SET_CONF.
        layOut(activity.window.decorView)

        // The configuration must not close the player activity.
        assertFalse(activity.isFinishing)
        // The video parent, the background WebView and the error image must each match their
        // parent's size.
        assertFillTheirParent(activity.findViewById(R.id.playerViewParent), activity.findViewById(R.id.backgroundWebView),
            activity.findViewById(R.id.errorImage))
    }

    // ------------------------------------------------------------------ preview popup

    @Test
    fun showPreviewShowsThePreviewPopupOnTheHostActivityAndHidePreviewRemovesIt() {
        // A bare ComponentActivity acts as the host screen the popup is shown over; it is kept in
        // opened for teardown.
        val host = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).also { opened += it }.setup().get()

        // The preview is shown on the host activity, not on a player activity.
        IxmeRioPlayer.showPreview(host, IxmeRioPlayerPreviewData("ck-101"))
        // The popup is shown from posted work, so the looper runs before the checks.
        idle()

        // The SDK's own flag reports the popup as showing.
        assertTrue(IxmeRioPlayer.isShowingPreviewPopup)
        // The preview view inside the latest popup window; its campaignKey must be the key passed
        // in.
        val preview = shadowOf(app).latestPopupWindow.contentView.findViewById<IxmeRioPlayerPreview>(R.id.preview)
        assertEquals("ck-101", preview.campaignKey)
        // The popup is removed only through the SDK call, not by closing the host.
        IxmeRioPlayer.hidePreview()
        idle()
        // Compared with false explicitly, so a null result would fail as well.
        assertEquals(false, IxmeRioPlayer.isShowingPreviewPopup)
    }

    // ------------------------------------------------------------------ embeddable player view

    /** A host activity with the player view in its layout, the view set up as a host does. */
    private fun embed(setUp: IxmeRioPlayerView.() -> Unit): IxmeRioPlayerView {
        // The host activity is created before the view, so the view is built with an activity
        // context.
        val activity = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).also { opened += it }.setup().get()
        // The view is created in code as a host would, not inflated from a layout.
        val view = IxmeRioPlayerView(activity)
        // Attached to the window before it is configured or submitted.
        activity.setContentView(view)
        // The same recording handler as the full-screen player, so errors and navigations land in
        // the same lists.
        view.setHandler(host)
        // The caller's block sets properties such as campaignKey, referrer and endpoint.
        view.setUp()
        // submit comes after the block, so the properties are already set when it runs.
        view.submit()
        // Runs the work submit posted, so the page load has happened by the time the view is
        // returned.
        idle()
        return view
    }

    /**
     * The page is the first child of the vertical WebView parent, cast to the base WebView type so
     * the shadow can read its URL and interfaces.
     */
    private val IxmeRioPlayerView.page: IxmeRioBasePlayerWebView
        get() = findViewById<android.view.ViewGroup>(R.id.verticalPlayerWebViewParent).getChildAt(0) as IxmeRioBasePlayerWebView

    @Test
    fun theEmbeddedViewLoadsTheCampaignLandingAndHandsTheHostThePagesNavigation() {
        // Campaign, referrer and endpoint are all set, so the landing URL can be checked for each.
        val view = embed {
            campaignKey = "ck-102"
            referrer = "host-home"
            endpoint = "${server.baseUrl()}/web/player"
        }

        // The landing is the last URL loaded into the embedded page.
        val landing = Uri.parse(shadowOf(view.page).lastLoadedUrl)
        // The endpoint set on the view becomes the base of the landing URL.
        assertEquals("${server.baseUrl()}/web/player", landing.toString().substringBefore('?'))
        // The access key from setUp goes into the landing URL as ak.
        assertEquals("ak-demo", landing.getQueryParameter("ak"))
        // The campaign key becomes ck and the referrer becomes referrer.
        assertEquals("ck-102", landing.getQueryParameter("ck"))
        assertEquals("host-home", landing.getQueryParameter("referrer"))

        (shadowOf(view.page).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioPlayerBridgeInterface).NAVIGATION(" https://shop.example/item/7 ")
        // The navigation reaches the host handler through posted work, so the looper runs first.
        idle()
        // The surrounding spaces in the page's URL are gone by the time the host receives it.
        assertEquals(listOf("https://shop.example/item/7"), navigations)
    }

    @Test
    fun afterThePagesConfigurationTheEmbeddedViewIsLaidOutAndPlaysOn() = campaignShapes.forEach { (ck, conf, screen) ->
        RuntimeEnvironment.setQualifiers("+$screen")
        // No referrer here; only the campaign and the endpoint are needed for the layout check.
        val view = embed {
            campaignKey = ck
            endpoint = "${server.baseUrl()}/web/player"
        }
        (shadowOf(view.page).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioPlayerBridgeInterface).SET_CONF(conf)
        // Only the embedded view's subtree is laid out, at full display size.
        layOut(view)

        // No error codes reached the host handler during configuration or layout.
        assertEquals(emptyList<Int>(), errors)
        // The vertical player parent, its background image and its error image each fill their
        // parent.
        assertFillTheirParent(view.findViewById(R.id.verticalPlayerViewParent),
            view.findViewById(R.id.verticalPlayerBackgroundImageView), view.findViewById(R.id.verticalPlayerErrorImage))
    }

    @Test
    fun aPagesCustomActionThatIsNoJsonObjectIsDropped() {
        // A minimal embedded view, so only the custom action's handling is exercised.
        val view = embed {
            campaignKey = "ck-102"
            endpoint = "${server.baseUrl()}/web/player"
        }

        (shadowOf(view.page).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioPlayerBridgeInterface).CUSTOM_ACTION("not json")
        // Any error the bad input caused would be reported from posted work, so the looper runs
        // before checking.
        idle()

        // Text that is not a JSON object is dropped without any report to the host.
        assertEquals(emptyList<Int>(), errors)
    }

    @Test
    fun theVolumeKeysUnmuteTheEmbeddedViewAndMuteItOnlyAtVolumeZero() {
        // Starts with the stream at volume 5, as set in setUp.
        val view = embed {
            campaignKey = "ck-101"
            endpoint = "${server.baseUrl()}/web/player"
        }
        // The same AudioManager the SDK would read volume from in this Robolectric environment.
        val audio = app.getSystemService(AudioManager::class.java)
        // Changes the volume, then notifies the settings URI so content observers registered on it
        // are called, and runs the looper to deliver that.
        fun volumeTo(index: Int) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
            app.contentResolver.notifyChange(android.provider.Settings.System.CONTENT_URI, null)
            idle()
        }

        // Raising the volume unmutes the view.
        volumeTo(6)
        assertEquals(false, view.isVideoMuted())
        // Lowering it to a value above zero still leaves the view unmuted.
        volumeTo(4)
        assertEquals(false, view.isVideoMuted())
        // Only a volume of zero mutes it.
        volumeTo(0)
        assertEquals(true, view.isVideoMuted())
    }

    @Test
    fun anEmbeddedViewWithoutCampaignKeyIsReportedToTheHost() {
        // No campaignKey is set before submit.
        embed { endpoint = "${server.baseUrl()}/web/player" }

        // The missing key is reported to the host by its error code; other codes in the list do
        // not fail the test.
        assertTrue(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY.code in errors)
    }
}
