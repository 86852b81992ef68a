package cloud.ixmerio.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The live player's page protocol: the page's commands through the IxmeRioAppInterface bridge,
 * what the SDK tells the page back, and what reaches the host app's IxmeRioHandler.
 */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPlayerPageTest {

    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The host app's handler: records every callback as (name, arguments). */
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Keeps the latest callback so a test can answer a coupon or custom action afterwards, as the
     * host would.
     */
    private val handler = object : IxmeRioHandler() {
        var callback: IxmeRioHandlerCallback? = null
        // The context is recorded too, so tests can tell whether the activity or the Application
        // was passed.
        override fun handleNavigation(context: Context, url: String) { calls += "handleNavigation" to listOf(context, url) }
        override fun handleDownloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {
            this.callback = callback
            calls += "handleDownloadCoupon" to listOf(couponId)
        }
        override fun handleCustomAction(context: Context, id: String, type: String, payload: JSONObject, callback: IxmeRioHandlerCallback) {
            this.callback = callback
            calls += "handleCustomAction" to listOf(id, type, payload.toString())
        }
        override fun onChangeCampaignStatus(context: Context, campaignStatus: String) { calls += "onChangeCampaignStatus" to listOf(campaignStatus) }
        override fun onCampaignInfo(campaignInfo: JSONObject) { calls += "onCampaignInfo" to listOf(campaignInfo.toString()) }
        override fun onError(context: Context, code: String, message: String) { calls += "onError" to listOf(code, message) }
        // The object overload records the code as an Int, unlike the String overload above;
        // campaignStatusAndPageErrorsReachTheHost checks both.
        override fun onError(context: Context, error: IxmeRioCommonError) { calls += "onErrorObject" to listOf(error.code, error.message) }
        override fun onSetUserName(jsonObject: JSONObject) { calls += "onSetUserName" to listOf(jsonObject.toString()) }
        override fun onReceivedCommand(context: Context, command: String, data: JSONObject) { calls += "onReceivedCommand" to listOf(command, data.toString()) }
    }

    /**
     * Argument lists of every call with that name, in call order; empty when none came.
     */
    private fun called(name: String) = calls.filter { it.first == name }.map { it.second }

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        // What the platform does at the host app's start: the SDK's init-only providers get the
        // Application as their context.
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
        IxmeRio.setAccessKey("ak-demo")
        // The handler is static on IxmeRio, so it applies to every player opened afterwards.
        IxmeRio.setHandler(handler)
    }

    @After
    fun tearDown() {
        // A player left alive would keep observing IxmeRio's static close signal in later tests.
        players.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
        // The rest resets IxmeRio's static settings tests change; PIP is what
        // navigationByDefaultMovesThePlayerToPipThenGoesToTheHost expects without setting it.
        IxmeRioNetwork.hostConfig = null
        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.PIP)
        IxmeRio.setShareScheme(null)
    }

    /** The opened player, its page bridge, and every script the SDK sent to the page. */
    private class Player(val activity: IxmeRioPlayerActivity) {
        val webView: IxmeRioPlayerWebView = activity.findViewById(R.id.playerWebView)
        /**
         * The bridge object the page calls; tests invoke its commands directly instead of running
         * page script.
         */
        val page = shadowOf(webView).getJavascriptInterface("IxmeRioAppInterface") as IxmeRioAppInterface
        val scripts = mutableListOf<String>()

        init {
            // Each evaluated script is appended in order; tests compare exact strings, often just
            // the last one.
            webView.setEvaluateLogListener { scripts += it }
        }
    }

    /**
     * Every player opened, so tearDown can destroy them.
     */
    private val players = mutableListOf<ActivityController<IxmeRioPlayerActivity>>()

    private fun openPlayer(campaignKey: String = "ck-102"): Player {
        // play starts the player from the application context, so the intent is read off the
        // Application's shadow.
        IxmeRio.play(app, IxmeRioPlayerData(campaignKey))
        val intent = shadowOf(app).nextStartedActivity
        // setup brings the player to resumed before any page command is sent.
        val controller = Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, intent).setup()
        players += controller
        return Player(controller.get())
    }

    /**
     * Runs only main-thread tasks already due, without moving the clock; enough for work that
     * stays on the main thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that hops to the IO threads and back. */
    private fun idleUntil(done: () -> Boolean) {
        // Waits up to 10 s of real time, moving the looper clock 50 ms per round; fails with
        // "timed out" if done never holds.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    /**
     * Builds the event argument of onReceiveIxmerioEvent, e.g. event("VIBRATE") gives
     * {"name":"VIBRATE","metadata":{"type":""}}.
     */
    private fun event(name: String, type: String = "") = JSONObject().put("name", name)
        .put("metadata", JSONObject().put("type", type)).toString()

    // ---------------------------------------------------------------- page commands

    @Test
    fun systemInitIsAnsweredWithVideoInitializedAndTheMuteState() {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // The music volume was set to 5 above, so the player reports itself as not muted.
        val player = openPlayer()

        player.page.SYSTEM_INIT()
        idle()

        assertEquals(
            listOf("window.__receiveAppEvent('VIDEO_INITIALIZED');", "window.__receiveAppEvent('SET_VIDEO_MUTE', false);"),
            player.scripts
        )
        // GET_SDK_VERSION answers synchronously, with no script sent.
        assertEquals(IxmeRio.getSDKVersion(), player.page.GET_SDK_VERSION())
    }

    @Test
    fun closeFromThePageFinishesThePlayerAndPublishesClosing() {
        val player = openPlayer()
        // Before CLOSE the status shows the CREATED lifecycle.
        assertEquals(IxmeRioPlayerStatus(false, IxmeRio.PlayerLifecycle.CREATED), IxmeRio.getPlayerStatusLiveData().value)

        player.page.CLOSE()
        idle()

        assertTrue(player.activity.isFinishing)
        // CLOSE both finishes the activity and publishes CLOSING.
        assertEquals(IxmeRioPlayerStatus(false, IxmeRio.PlayerLifecycle.CLOSING), IxmeRio.getPlayerStatusLiveData().value)
    }

    @Test
    fun playPauseAndReloadFromThePageDriveThePlayer() {
        val player = openPlayer()
        val exoPlayerView = player.activity.findViewById<IxmeRioExoPlayer>(R.id.playerView)

        // Play before the page has named a stream: the player is built, with nothing to play yet.
        player.page.PLAY_VIDEO()
        idle()
        val exo = exoPlayerView.player!!
        // PLAY_VIDEO without a stream URL builds the player with zero media items.
        assertEquals(0, exo.mediaItemCount)

        player.page.SET_LIVE_STREAM_URL("${server.baseUrl()}/media/live.m3u8")
        player.page.PAUSE_VIDEO()
        idle()
        // Setting a URL and pausing keep the same ExoPlayer instance.
        assertTrue(exo === exoPlayerView.player)
        assertFalse(exo.playWhenReady)

        // Reload prepares the stream again and plays, and the page hides its reload button.
        player.scripts.clear()
        // Cleared above, so the RELOAD_BTN script found below comes from this reload.
        player.page.RELOAD_VIDEO()
        idle()
        assertTrue(exo.playWhenReady)
        assertTrue(player.scripts.contains("window.__receiveAppEvent('RELOAD_BTN', false);"))

        // The page sends seconds; the mute switch silences the player.
        player.page.SET_VIDEO_CURRENT_TIME(3.25f)
        player.page.SET_VIDEO_MUTE(true)
        idle()
        // The page sends seconds: 3.25 becomes 3250 ms.
        assertEquals(3250L, exo.currentPosition)
        // Mute is applied as volume 0.
        assertEquals(0f, exo.volume)
    }

    @Test
    fun posterFromThePageShowsInThePosterViewsAndItsPageIsFetchedOnce() {
        val player = openPlayer()
        // The poster views are inflated with the first poster.
        fun posters() = listOf(R.id.imageFull, R.id.image916, R.id.image169).map { player.activity.findViewById<WebView?>(it) }
        // The src query parameter of each poster view's last loaded URL; null for a view that is
        // missing or has loaded nothing.
        fun shownImages() = posters().map { view -> view?.let { shadowOf(it).lastLoadedUrl }?.let { Uri.parse(it).getQueryParameter("src") } }

        player.page.SET_POSTER_URL("${server.baseUrl()}/web/poster.html?src=${server.baseUrl()}/media/a.jpg")
        // All three poster frames must show the same image.
        idleUntil { shownImages().all { it == "${server.baseUrl()}/media/a.jpg" } }
        // The poster page is kept on the device: the next poster only swaps the image.
        player.page.SET_POSTER_URL("${server.baseUrl()}/web/poster.html?src=${server.baseUrl()}/media/b.jpg")
        idleUntil { shownImages().all { it == "${server.baseUrl()}/media/b.jpg" } }

        // The poster page was fetched from the server once across both posters.
        assertEquals(listOf("/web/poster.html"), server.recorded("web").map { it.path() })
        // The poster view loads a file: URL, the kept copy, not the server's page.
        assertEquals("file", Uri.parse(shadowOf(posters()[0]).lastLoadedUrl).scheme)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun videoPositionFromThePagePlacesThePlayerInDp() {
        val player = openPlayer()

        // Position and size come in dp; at xxhdpi (density 3) 360×203 becomes 1080×609 px and y 56
        // becomes 168.
        player.page.onReceiveIxmerioEvent(event("SET_VIDEO_POSITION"), """{"x":0,"y":56,"width":360,"height":203,"centerCrop":false}""")
        idle()

        val video = player.activity.findViewById<View>(R.id.playerView)
        assertEquals(listOf(1080, 609), listOf(video.layoutParams.width, video.layoutParams.height))
        assertEquals(168f, video.y)
    }

    @Test
    fun swipeDownMinimizesToPipOnlyWhileThePageAllowsIt() {
        val player = openPlayer()
        fun swipeDown() {
            val t = SystemClock.uptimeMillis()
            // Four events 15 ms apart sharing one down time, moving from y 100 to 800 at x 100,
            // fed straight to the web view's onTouchEvent.
            listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_MOVE to 700f, MotionEvent.ACTION_UP to 800f)
                .forEachIndexed { i, (action, y) -> player.webView.onTouchEvent(MotionEvent.obtain(t, t + 15L * i, action, 100f, y, 0)) }
            idle()
        }

        player.page.DISABLE_SWIPE_DOWN()
        idle()
        swipeDown()
        // While swipe down is disabled the same gesture leaves the player full screen.
        assertFalse(player.activity.isInPictureInPictureMode)

        player.page.ENABLE_SWIPE_DOWN()
        idle()
        swipeDown()
        assertTrue(player.activity.isInPictureInPictureMode)
    }

    @Test
    fun shareButtonOnThePageOpensTheShareSheet() {
        // Set before the player opens; used only when the page sends no share URL.
        IxmeRio.setShareScheme("shopapp://live/ck-102")
        val player = openPlayer()
        // The chooser's EXTRA_INTENT is the send intent; reading it also consumes the started
        // activity.
        fun shared(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

        player.page.onReceiveIxmerioEvent(event("ON_CLICK_SHARE_BUTTON"),
            """{"campaignKey":"ck-102","campaign":{"title":"Spring sale"},"shareUrl":"https://s.example/ck-102"}""")
        idle()
        shared().let {
            assertEquals("Spring sale", it.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("https://s.example/ck-102", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // The chooser's start raises the user-leave hint, which must not move the player to PiP;
        // then the user comes back from the chooser.
        players.last().userLeaving()
        assertFalse(player.activity.isInPictureInPictureMode)
        // Returning from the chooser pauses and resumes the player.
        players.last().pause().resume()

        // Without a share URL from the page, the host's share scheme is shared.
        player.page.onReceiveIxmerioEvent(event("ON_CLICK_SHARE_BUTTON"), """{"campaignKey":"ck-102","campaign":{"title":"Spring sale"}}""")
        idle()
        // With no shareUrl, the text shared is the share scheme.
        assertEquals("shopapp://live/ck-102", shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun setConfLaysOutTheCampaignAndHandsItsInfoToTheHost() {
        val player = openPlayer()

        player.page.SET_CONF(
            """{"isReplay":false,"videoAspectRatio":"16:9","campaignInfo":{"title":"Spring sale"},
               |"chatInputPlaceholderText":"Say hi","chatInputMaxLength":5}""".trimMargin()
        )
        idle()

        // campaignInfo reaches the host as JSON, once.
        assertEquals(listOf(listOf("""{"title":"Spring sale"}""")), called("onCampaignInfo"))
        // A landscape campaign shows its poster in the 16:9 frame.
        val poster169 = player.activity.findViewById<View>(R.id.image169)
        assertEquals(View.VISIBLE, poster169.visibility)
        // A 16:9 campaign shows the 16:9 poster frame with that ratio.
        assertEquals("16:9", (poster169.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        player.page.SHOW_CHAT_INPUT()
        idle()
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etChat)
        assertEquals("Say hi", input.hint.toString())
        input.setText("1234567")
        // chatInputMaxLength 5 caps the field: typing 1234567 leaves 12345.
        assertEquals("12345", input.text.toString())

        // A portrait campaign locks the player to portrait.
        player.page.SET_CONF("""{"isReplay":false,"videoAspectRatio":"9:16"}""")
        idle()
        // A 9:16 campaign locks the player to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.activity.requestedOrientation)
    }

    // ---------------------------------------------------------------- chat / nickname input

    @Test
    fun chatInputSendsTheTypedTextToThePage() {
        val player = openPlayer()

        player.page.SHOW_CHAT_INPUT()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The chat input is a dialog; the latest one shown is this input.
        assertTrue(dialog is IxmeRioChatInputDialog && dialog.isShowing)
        val input = dialog.findViewById<EditText>(R.id.etChat)
        input.setText("hello")
        dialog.findViewById<Button>(R.id.btSend).performClick()
        idle()

        // The typed text is sent to the page as a WRITE event with a message field.
        assertEquals("""window.__receiveAppEvent('WRITE', {"message":"hello"});""", player.scripts.last())
        // The page confirms: a failure (non-zero) keeps the text, success (0) clears it.
        player.page.WRITTEN(1)
        idle()
        assertEquals("hello", input.text.toString())
        player.page.WRITTEN(0)
        idle()
        assertEquals("", input.text.toString())

        // Closing the input tells the page, which drops the chat list back down.
        dialog.dismiss()
        // Dismissing sends HIDDEN_CHAT_INPUT, then a bottom margin of 0px for the chat list.
        idle()
        assertEquals(
            listOf("window.__receiveAppEvent('HIDDEN_CHAT_INPUT');", """window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', {"value":"0px"});"""),
            player.scripts.takeLast(2)
        )
    }

    @Test
    fun theKeyboardsDoneKeyInTheChatInputSendsNothing() {
        val player = openPlayer()

        player.page.SHOW_CHAT_INPUT()
        idle()
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.etChat)
        input.setText("hello")
        // The keyboard's Done key comes with no key event.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()

        // The Done key sends no WRITE and leaves the text for the user.
        assertTrue(player.scripts.none { "'WRITE'" in it })
        assertEquals("hello", input.text.toString())
    }

    @Test
    fun setUserNameReachesTheHost() {
        val player = openPlayer()

        player.page.SET_USER_NAME("""{"userName":"mina"}""")
        idle()

        // The page's JSON reaches the host unchanged.
        assertEquals(listOf(listOf("""{"userName":"mina"}""")), called("onSetUserName"))
    }

    // ---------------------------------------------------------------- host callbacks

    @Test
    fun navigationByDefaultMovesThePlayerToPipThenGoesToTheHost() {
        val player = openPlayer()

        player.page.NAVIGATION("https://shop.example/item/6")
        idle()
        // By default the player enters PiP first and the host is not called yet.
        assertTrue(player.activity.isInPictureInPictureMode)
        assertEquals(emptyList<Any>(), called("handleNavigation"))
        // What the platform reports once the window is in PiP.
        player.activity.onPictureInPictureModeChanged(true, player.activity.resources.configuration)
        idle()

        // The activity, now in PiP, is the context the host gets.
        assertEquals(listOf(listOf(player.activity, "https://shop.example/item/6")), called("handleNavigation"))
    }

    @Test
    fun navigationGoesToTheHostThenTheActionTypeDecidesThePlayersFate() {
        // KEEP is set before opening, so this player uses it.
        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.KEEP)
        val player = openPlayer()

        // Leading and trailing spaces are trimmed before the URL reaches the host.
        player.page.NAVIGATION("  https://shop.example/item/7 ")
        idle()
        assertEquals(listOf(listOf(player.activity, "https://shop.example/item/7")), called("handleNavigation"))
        assertFalse(player.activity.isFinishing)

        // CLOSE: the player closes first and the host navigates 500 ms later.
        IxmeRio.setNextActionOnHandleNavigation(IxmeRio.ActionType.CLOSE)
        // Cleared so the check below sees only the CLOSE navigation.
        calls.clear()
        player.page.NAVIGATION("https://shop.example/item/8")
        idle()
        assertTrue(player.activity.isFinishing)
        // With CLOSE the player finishes before the host hears anything.
        assertEquals(emptyList<Any>(), called("handleNavigation"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // After 500 ms the host navigates with the Application as context, the player being gone.
        assertEquals(listOf(listOf(app, "https://shop.example/item/8")), called("handleNavigation"))
    }

    @Test
    fun couponDownloadResultReachesThePage() {
        val player = openPlayer()

        player.page.DOWNLOAD_COUPON("cp-9")
        idle()
        assertEquals(listOf(listOf("cp-9")), called("handleDownloadCoupon"))

        // Answered through the callback the handler kept, as the host would after downloading.
        handler.callback!!.couponResult(true, "Saved", IxmeRio.CouponPopupStatus.HIDE, IxmeRio.CouponPopupResultAlertType.TOAST)
        val result = player.scripts.last()
        assertTrue(result, result.startsWith("window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', "))
        // The JSON follows the first ", " and ends before ");".
        val json = JSONObject(result.substringAfter(", ").removeSuffix(");"))
        assertEquals("cp-9", json.getString("coupon"))
        assertTrue(json.getBoolean("success"))
        assertEquals("Saved", json.getString("message"))
        assertEquals("HIDE", json.getString("couponStatus"))
        assertEquals("TOAST", json.getString("alertType"))

        handler.callback!!.complete()
        // complete tells the page the coupon id as a JSON string.
        assertEquals("window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', \"cp-9\");", player.scripts.last())
    }

    @Test
    fun customActionAndItsResultReachThePage() {
        val player = openPlayer()

        player.page.CUSTOM_ACTION("""{"id":"act-1","type":"ADD_TO_CART","payload":{"sku":"A-1"}}""")
        idle()
        assertEquals(listOf(listOf("act-1", "ADD_TO_CART", """{"sku":"A-1"}""")), called("handleCustomAction"))

        // A null alert type is left out of the JSON, as the has check below shows.
        handler.callback!!.customActionResult(false, "Sold out", IxmeRio.CouponPopupStatus.KEEP, null)
        val json = JSONObject(player.scripts.last().substringAfter("'CUSTOM_ACTION_RESULT', ").removeSuffix(");"))
        assertEquals("act-1", json.getString("id"))
        assertFalse(json.getBoolean("success"))
        assertEquals("Sold out", json.getString("message"))
        assertEquals("KEEP", json.getString("couponStatus"))
        assertFalse(json.has("alertType"))

        handler.callback!!.complete()
        // complete sends the action id back the same way as a coupon's.
        assertEquals("window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', \"act-1\");", player.scripts.last())
    }

    @Test
    fun aCustomActionThatIsNotJsonIsDropped() {
        val player = openPlayer()

        // Not JSON: the action never reaches the host and the player stays open.
        player.page.CUSTOM_ACTION("add to cart")
        idle()

        assertTrue(called("handleCustomAction").isEmpty())
        assertFalse(player.activity.isFinishing)
    }

    @Test
    fun campaignStatusAndPageErrorsReachTheHost() {
        val player = openPlayer()

        player.page.ON_CAMPAIGN_STATUS_CHANGED("CLOSED")
        // A numeric code reaches both onError overloads, as "4001" and as 4001.
        player.page.ERROR("4001", "stream gone")
        // A code that is not a number is only logged.
        player.page.ERROR("oops", "ignored")
        idle()

        assertEquals(listOf(listOf("CLOSED")), called("onChangeCampaignStatus"))
        // The view model keeps the latest status too.
        assertEquals("CLOSED", player.activity.viewModel.campaignStatus)
        assertEquals(listOf(listOf("4001", "stream gone")), called("onError"))
        assertEquals(listOf(listOf(4001, "stream gone")), called("onErrorObject"))
    }

    @Test
    fun userImplementedEventsGoToOnReceivedCommandInsteadOfThePlayer() {
        val player = openPlayer()

        // USER_IMPLEMENTS_CALLBACK routes an event to onReceivedCommand.
        player.page.onReceiveIxmerioEvent(event("ON_SUCCESS_CAMPAIGN_JOIN", "USER_IMPLEMENTS_CALLBACK"), """{"userId":"u1"}""")
        // Even a built-in name is handed over when the page marks it as the host's.
        player.page.onReceiveIxmerioEvent(event("OPEN_DEEPLINK", "USER_IMPLEMENTS_CALLBACK"), """{"scheme":"shopapp:cart"}""")
        idle()

        assertEquals(
            listOf(listOf("ON_SUCCESS_CAMPAIGN_JOIN", """{"userId":"u1"}"""), listOf("OPEN_DEEPLINK", """{"scheme":"shopapp:cart"}""")),
            called("onReceivedCommand").filter { it[0] != "EVENT_LOG" }
        )
        // The join is still noted even though the host got the event.
        assertTrue(IxmeRio.isSuccessCampaignJoin())
        // A deeplink marked for the host starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // ---------------------------------------------------------------- sounds, vibration, deeplink, orientation, speed

    @Test
    fun playSoundFetchesTheSoundFromTheServerAndPlaysIt() {
        val player = openPlayer()
        val url = "${server.baseUrl()}/sound/bell.wav"

        // The sound is fetched from its URL and saved under its alias in the SDK's file directory.
        player.page.onReceiveIxmerioEvent(event("PLAY_SOUND"), JSONObject().put("alias", "bell").put("url", url).toString())
        idle()

        val file = File(IxmeRioCommon.getFileDirectory(app), "bell")
        // Reads the private ixmeRioSound and then its soundPool by reflection to reach the pool's
        // shadow.
        val soundPool = shadowOf(field(field(player.activity.viewModel, "ixmeRioSound"), "soundPool") as SoundPool)
        idleUntil { soundPool.wasPathPlayed(file.path) }
        // A saved WAV file starts with RIFF.
        assertTrue(file.readBytes().copyOfRange(0, 4).contentEquals("RIFF".toByteArray()))

        // Played again, the loaded sound is reused without another fetch.
        player.page.onReceiveIxmerioEvent(event("PLAY_SOUND"), JSONObject().put("alias", "bell").put("url", url).toString())
        idleUntil { soundPool.getPathPlaybacks(file.path).size == 2 }
        // Played twice, fetched once: the loaded sound is reused.
        assertEquals(listOf("/sound/bell.wav"), server.recorded("sound").map { it.path() })
    }

    @Test
    fun vibrateFromThePageVibratesBriefly() {
        val player = openPlayer()

        player.page.onReceiveIxmerioEvent(event("VIBRATE"), """{"type":"HEAVY"}""")
        idle()

        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        // HEAVY gives a 15 ms vibration.
        assertEquals(15L, vibrator.milliseconds)
    }

    @Test
    fun openDeeplinkStartsAViewIntent() {
        val player = openPlayer()

        player.page.onReceiveIxmerioEvent(event("OPEN_DEEPLINK"), """{"scheme":"shopapp://product/42"}""")
        idle()

        val started = shadowOf(app).nextStartedActivity
        assertNotNull(started)
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The deeplink scheme becomes the data of an ACTION_VIEW intent.
        assertEquals(Uri.parse("shopapp://product/42"), started.data)
    }

    @Test
    fun screenOrientationFollowsThePage() {
        val player = openPlayer()

        player.page.onReceiveIxmerioEvent(event("SET_SCREEN_ORIENTATION"), """{"orientation":"LANDSCAPE"}""")
        idle()
        // LANDSCAPE follows the sensor between both landscape sides.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.activity.requestedOrientation)

        // Portrait follows the sensor only while the user has auto-rotate on.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        player.page.onReceiveIxmerioEvent(event("SET_SCREEN_ORIENTATION"), """{"orientation":"PORTRAIT"}""")
        idle()
        // With auto-rotate on, PORTRAIT follows the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.activity.requestedOrientation)

        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        player.page.onReceiveIxmerioEvent(event("SET_SCREEN_ORIENTATION"), """{"orientation":"PORTRAIT"}""")
        idle()
        // With auto-rotate off, PORTRAIT leaves the orientation unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.activity.requestedOrientation)
    }

    @Test
    fun playbackSpeedFromThePageSetsThePlayersSpeed() {
        val player = openPlayer()
        // A stream is set first so the player exists before the speed is changed.
        player.page.SET_LIVE_STREAM_URL("${server.baseUrl()}/media/live.m3u8")
        idle()

        player.page.onReceiveIxmerioEvent(event("SET_PLAYBACK_SPEED"), """{"rate":1.5}""")
        idle()

        val exo = player.activity.findViewById<IxmeRioExoPlayer>(R.id.playerView).player!!
        // The rate 1.5 becomes the player's playback speed.
        assertEquals(1.5f, exo.playbackParameters.speed)
    }

    /**
     * Reads a field declared on the owner's own class by reflection, not an inherited one; throws
     * if the field is missing or null.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
}
