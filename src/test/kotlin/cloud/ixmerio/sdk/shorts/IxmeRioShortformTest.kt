/*
 * Tests the shortform views and feeds the way a host app uses them, against a local server. Card,
 * vertical, horizontal and embedded detail views sit in a plain host activity, while full-screen
 * feeds are reached by popping the intent IxmeRioShortform started and building the activity from
 * it. Paging past the end calls a host listener, either suspend or future based, and its answer is
 * appended to the adapter's list. The tests stand in for the page by calling the bridge object
 * registered on the current card's WebView, and read messages sent back from that WebView's last
 * evaluated script. tearDown destroys every opened activity, stops the server and resets the
 * handler, soft input mode, bar colors and preview held on IxmeRioShortform, since those carry
 * from one test to the next.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.awaitMain
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioSoftInputMode
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The shortform views and feeds, used as a host app uses them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformTest {

    /**
     * Replaced in every setUp, so recorded requests such as event traces belong to one test only.
     */
    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every controller open built, destroyed in tearDown.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        IxmeRioAuthProvider().attachInfo(app, ProviderInfo())
        IxmeRioCommon.setAccessKey("ak-demo")
    }

    @After
    fun tearDown() {
        // Each controller is torn down inside its own runCatching, so one that fails does not stop
        // the rest from being torn down.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        IxmeRioNetwork.shortsConfig = null
        // The settings below live on IxmeRioShortform and outlive an activity, so each is put back
        // to a fresh value for the next test.
        IxmeRioShortform.setHandler(IxmeRioShortformHandler())
        IxmeRioShortform.setSoftInputMode(IxmeRioSoftInputMode.ADJUST_RESIZE)
        IxmeRioShortform.setSystemBarColor(IxmeRioShortformSystemBarColorData())
        // Also closes any preview popup a test left showing.
        IxmeRioShortform.hidePreview()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds, records and fully starts an activity; with a null intent Robolectric supplies a
     * default one.
     */
    private fun <A : android.app.Activity> open(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** A host screen with one of the SDK's views in it. */
    private fun <V : View> host(make: (Context) -> V): V {
        // A plain host screen, recorded in controllers like any other activity.
        val activity = open(ComponentActivity::class.java)
        return make(activity).also {
            // MATCH_PARENT gives the SDK view the whole content area, as a full-screen host layout
            // would.
            activity.setContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /** The full-screen feed the last IxmeRioShortform.play started. */
    private fun <A : IxmeRioShortformDetailTypeBaseActivity> startedFeed(type: Class<A>): A {
        // Pops the next started intent, so calling this twice in one test returns successive
        // activities.
        val intent = shadowOf(app).nextStartedActivity
        // Fails early if play started a different feed activity than the one expected.
        assertEquals(type.name, intent.component?.className)
        return open(type, intent)
    }

    /**
     * Every shortform view and feed here keeps its list in a child with this id.
     */
    private val View.recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Reads the ids in the adapter's current list: everything submitted, not only the cards on
     * screen.
     */
    private fun View.shownIds(): List<String?> =
        (recyclerView.adapter as IxmeRioShortformAdapter).currentList.map { it.shortsId }

    /**
     * The feed view inside a full-screen feed activity.
     */
    private fun IxmeRioShortformDetailTypeBaseActivity.feed() =
        findViewById<IxmeRioShortformDetailTypeView>(R.id.activityShortsDetailSwipeFeedView)

    /**
     * The page of the feed's current card, loaded once the card's video (served by the stand-in)
     * is ready to play: the SDK's object the page script calls.
     */
    private fun IxmeRioShortformDetailTypeBaseActivity.page(): IxmeRioShortformBridgeInterface {
        // Waits for a card WebView that has loaded a URL; findViewById returns the first match in
        // the list's view tree.
        val webView = awaitMain {
            feed().recyclerView.findViewById<WebView>(R.id.viewShortsIxmeRioWebView)?.takeIf { shadowOf(it).lastLoadedUrl != null }
        }!!
        // The card page is the server's detail page, with its data in the payload parameter.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${server.baseUrl()}/web/detail?payload="))
        // The object the SDK registered as IxmeRioBridgeInterface; calling it stands in for the
        // page's script.
        return shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformBridgeInterface
    }

    /** The full-screen feed of one shortform, opened as a host does, its first card laid out. */
    private fun openFeed(shortsId: String = "sf-1", handler: IxmeRioShortformHandler? = null): IxmeRioShortformDetailTypeNormalActivity {
        // The handler is set on the data passed to play, not on IxmeRioShortform.
        IxmeRioShortform.play(app, IxmeRioShortformCollectionData(shortsId = shortsId).apply { this.handler = handler })
        // The feed is returned only once position 0 has a bound holder, so the first card exists
        // for the page lookup.
        return startedFeed(IxmeRioShortformDetailTypeNormalActivity::class.java).also { feed ->
            awaitMain { feed.feed().recyclerView.findViewHolderForAdapterPosition(0) }
        }
    }

    /** The last script the SDK ran in the feed's current page. */
    private fun IxmeRioShortformDetailTypeBaseActivity.lastScript(): String? =
        shadowOf(feed().recyclerView.findViewById<WebView>(R.id.viewShortsIxmeRioWebView)).lastEvaluatedJavascript

    /**
     * Builds the event JSON the page sends: a name plus metadata with a type, CUSTOMER_MESSAGE
     * unless given.
     */
    private fun event(name: String, type: String = "CUSTOMER_MESSAGE") =
        JSONObject().put("name", name).put("metadata", JSONObject().put("type", type)).toString()

    // ------------------------------------------------------------------ card view, feed

    @Test
    fun cardViewShowsTheCollectionAndATapOpensTheFeedAtThatCard() {
        // A card view in a host screen, showing one collection.
        val view = host { IxmeRioShortformCardTypeView(it) }
        view.shortsCollectionId = "col-beauty"
        // Loading starts only at submit, after the collection id is set.
        view.submit()

        // sf-6 of the collection is closed: the server leaves it out.
        assertEquals(listOf("sf-1", "sf-2"), awaitMain { view.shownIds().takeIf { it.isNotEmpty() } })
        // The holder at position 1, which is sf-2 in the list checked above.
        val second = awaitMain { view.recyclerView.findViewHolderForAdapterPosition(1) }!!
        // A click on the card, as a tap would give.
        second.itemView.performClick()

        // The tap starts the normal feed activity, which the helper opens from the captured
        // intent.
        val feed = startedFeed(IxmeRioShortformDetailTypeNormalActivity::class.java).feed()
        // Waits for the feed's data, which must start with the tapped card.
        assertEquals("sf-2", awaitMain { feed.shownIds().firstOrNull() })
        // The tapped card comes first, followed by the collection's other shortform.
        assertEquals(listOf("sf-2", "sf-1"), feed.shownIds())
    }

    // ------------------------------------------------------------------ feed for an id list

    @Test
    fun pagingPastTheEndAsksTheHostForMoreIdsAndShowsThem() {
        // Counts how many times the feed asks the host for more ids.
        var asked = 0
        // The feed starts with one id, so its first card is also its last.
        IxmeRioShortform.play(app, IxmeRioShortformIdsData(ids = listOf(IxmeRioShortformIdData("sf-1")), currentId = "sf-1"),
            IxmeRioShortformMoreSuspendListener {
                // Each call returns the same two new ids and reports more available.
                asked++
                IxmeRioShortformIdsMoreData(ids = listOf(IxmeRioShortformIdData("sf-3"), IxmeRioShortformIdData("sf-4")), hasMore = true)
            })
        // An id list opens the feed-for-ids activity, not the normal feed.
        val feed = startedFeed(IxmeRioShortformDetailTypeForIdsActivity::class.java).feed()
        // Before the swipe the list holds only the id passed in.
        assertEquals(listOf("sf-1"), awaitMain { feed.shownIds().takeIf { it.isNotEmpty() } })

        // The viewer swipes up on the last card.
        feed.recyclerView.smoothScrollBy(0, 2000)

        // The host's ids are appended after the existing one, in the order returned.
        assertEquals(listOf("sf-1", "sf-3", "sf-4"), awaitMain { feed.shownIds().takeIf { it.size == 3 } })
        // One swipe past the end asks once, even though the reply said more remained.
        assertEquals(1, asked)
    }

    @Test
    fun aPageWithoutIdsLetsTheNextSwipeAskAgain() {
        // An atomic counter, because the suspend listener may run off the main thread while the
        // test reads the count.
        val asked = AtomicInteger()
        IxmeRioShortform.play(app, IxmeRioShortformIdsData(ids = listOf(IxmeRioShortformIdData("sf-1")), currentId = "sf-1"),
            IxmeRioShortformMoreSuspendListener {
                // The host has nothing new the first time it is asked, then one more shortform.
                when (asked.incrementAndGet()) {
                    // First answer: no ids at all, but more are still available.
                    1 -> IxmeRioShortformIdsMoreData(ids = null, hasMore = true)
                    // Second answer: one new shortform.
                    2 -> IxmeRioShortformIdsMoreData(ids = listOf(IxmeRioShortformIdData("sf-3")), hasMore = true)
                    else -> IxmeRioShortformIdsMoreData(ids = emptyList(), hasMore = false)
                }
            })
        val feed = startedFeed(IxmeRioShortformDetailTypeForIdsActivity::class.java).feed()
        assertEquals(listOf("sf-1"), awaitMain { feed.shownIds().takeIf { it.isNotEmpty() } })

        // First swipe past the end, answered with null ids.
        feed.recyclerView.smoothScrollBy(0, 2000)
        // Waits until the first request has reached the listener.
        awaitMain { asked.get().takeIf { it >= 1 } }
        // A block that never gives a value, used as a pause bounded by the 1000 argument so the
        // null reply is handled before the next swipe.
        awaitMain<Unit>(1000) { null }
        // Second swipe; it triggers a new request only if the empty reply left paging open.
        feed.recyclerView.smoothScrollBy(0, 2000)

        // sf-3 appears after sf-1, so the swipe after the empty page asked again.
        assertEquals(listOf("sf-1", "sf-3"), awaitMain { feed.shownIds().takeIf { "sf-3" in it } })
    }

    // ------------------------------------------------------------------ page events, host callbacks

    @Test
    fun aProductClickOnThePageReachesTheHostHandler() {
        // Each click is stored as the identifier and product URL the host received.
        val clicks = mutableListOf<Pair<IxmeRioShortformIdentifier?, String?>>()
        // The handler overrides only the product click listener.
        val handler = object : IxmeRioShortformHandler() {
            override fun getOnClickProductListener() = IxmeRioShortformProductListener { _, identifier, product ->
                clicks += identifier to product.url
            }
        }
        // The handler travels with the play data.
        IxmeRioShortform.play(app, IxmeRioShortformCollectionData(shortsId = "sf-1").apply { this.handler = handler })
        val feed = startedFeed(IxmeRioShortformDetailTypeNormalActivity::class.java)
        // Waits until the feed has data before the page is looked up.
        awaitMain { feed.feed().shownIds().firstOrNull() }

        // The payload names the shortform by id and srn and the product by id and URL.
        feed.page().onReceiveIxmerioShortsEvent(event("ON_CLICK_PRODUCT_ITEM"),
            """{"shorts":{"shortsId":"sf-1","srn":"srn:ixmerio:shortform:sf-1"},"product":{"productId":"p-1","url":"https://shop.example/p-1"}}""")

        // The identifier is built from the payload's shortsId and srn, and the URL comes from its
        // product.
        assertEquals(IxmeRioShortformIdentifier("sf-1", "srn:ixmerio:shortform:sf-1") to "https://shop.example/p-1", awaitMain { clicks.firstOrNull() })
    }

    // ------------------------------------------------------------------ data without UI

    @Test
    fun getHandsTheParsedCollectionToItsListener() {
        // get needs an activity, though it shows no UI.
        val activity = open(ComponentActivity::class.java)
        var received: IxmeRioShortformCollectionResponse? = null
        // Fetches the collection data only, delivered to the listener.
        IxmeRioShortform.get(activity, IxmeRioShortformCollectionData(shortsCollectionId = "col-outdoor"), object : IxmeRioShortformCollectionListener {
            override fun onData(data: IxmeRioShortformCollectionResponse) { received = data }
            // An error fails the test through an AssertionError thrown from the callback.
            override fun onError(throwable: Throwable) = throw AssertionError(throwable)
        })

        // Waits until onData has stored the response.
        val response = awaitMain { received }!!
        // The collection's ids and title as served.
        assertEquals(listOf("sf-3", "sf-4"), response.shortsList?.map { it.shortsId })
        assertEquals("Out and about", response.title)
    }

    @Test
    fun getWithoutAnAccessKeyReportsTheError() {
        // Removes the key set in setUp.
        IxmeRioCommon.setAccessKey(null)
        var error: Throwable? = null
        // No data is passed, so only the missing key can cause the error.
        IxmeRioShortform.get(open(ComponentActivity::class.java), null, object : IxmeRioShortformCollectionListener {
            override fun onData(data: IxmeRioShortformCollectionResponse) = throw AssertionError("no data expected")
            override fun onError(throwable: Throwable) { error = throwable }
        })

        // Checked right after get with no waiting, so the error must reach the listener before get
        // returns.
        assertEquals(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY.code, (error as IxmeRioCommonError).code)
    }

    // ------------------------------------------------------------------ intent form and close

    @Test
    fun theFeedIntentOpensTheCollectionAndCloseFinishesIt() {
        // The intent from IxmeRioShortform.intent opens the feed directly, with no play call.
        val feed = open(IxmeRioShortformDetailTypeNormalActivity::class.java,
            IxmeRioShortform.intent(app, IxmeRioShortformCollectionData(shortsCollectionId = "col-outdoor")))
        // The collection's shortforms load into the feed.
        assertEquals(listOf("sf-3", "sf-4"), awaitMain { feed.feed().shownIds().takeIf { it.isNotEmpty() } })

        // Closes the feed from outside, with no reference to the activity.
        IxmeRioShortform.close()

        // takeIf turns false into null, so the wait ends only once the activity is finishing.
        assertTrue(awaitMain { feed.isFinishing.takeIf { it } } == true)
    }

    // ------------------------------------------------------------------ vertical, horizontal

    @Test
    fun verticalViewShowsTheBrandsShortforms() {
        // A vertical view filtered by brand.
        val view = host { IxmeRioShortformVerticalTypeView(it) }
        view.brands = listOf("northpeak")
        // Loading starts only at submit.
        view.submit()

        // The brand's shortforms as the server lists them.
        assertEquals(listOf("sf-3", "sf-4"), awaitMain { view.shownIds().takeIf { it.isNotEmpty() } })
    }

    @Test
    fun horizontalViewShowsTheTaggedShortforms() {
        // A horizontal view filtered by hash tags.
        val view = host { IxmeRioShortformHorizontalTypeView(it) }
        view.setHashTags(listOf("food", "outdoor"))
        // Loading starts only at submit.
        view.submit()

        // Shortforms carrying any of the tags, in the server's order.
        assertEquals(listOf("sf-3", "sf-4", "sf-5"), awaitMain { view.shownIds().takeIf { it.isNotEmpty() } })
    }

    // ------------------------------------------------------------------ embedded detail view (future paging)

    @Test
    fun embeddedDetailViewPlaysTheIdsAndPagesThroughAFuture() {
        // The detail view embedded in a host screen instead of its own activity.
        val view = host { IxmeRioShortformDetailTypeView(it) }
        // Two starting ids with sf-5 as current; more ids come from a future already completed
        // with sf-1.
        view.setShortformIdsData(IxmeRioShortformIdsData(ids = listOf(IxmeRioShortformIdData("sf-5"), IxmeRioShortformIdData("sf-3")), currentId = "sf-5"),
            IxmeRioShortformMoreFutureListener { CompletableFuture.completedFuture(IxmeRioShortformIdsMoreData(listOf(IxmeRioShortformIdData("sf-1")), hasMore = true)) })
        // Loading starts only at submit.
        view.submit()
        // The starting ids keep their given order.
        assertEquals(listOf("sf-5", "sf-3"), awaitMain { view.shownIds().takeIf { it.isNotEmpty() } })

        // Scrolls past the last card to trigger paging.
        view.recyclerView.smoothScrollBy(0, 2000)

        // The id from the future is appended after the starting ids.
        assertEquals(listOf("sf-5", "sf-3", "sf-1"), awaitMain { view.shownIds().takeIf { it.size == 3 } })
    }

    // ------------------------------------------------------------------ preview popup

    @Test
    fun previewPopupShowsTheRelatedShortformsAndATapOpensTheViewer() {
        // The host screen the popup is shown over.
        val activity = open(ComponentActivity::class.java)
        // A preview of one shortform and its related shortforms.
        IxmeRioShortform.showPreview(activity, IxmeRioShortformPreviewData(shortsId = "sf-3"))
        // Waits until the SDK reports the popup as showing.
        assertTrue(awaitMain { IxmeRioShortform.isShowingPreview().takeIf { it } } == true)
        // The player given its first item reports the preview shown to the server.
        assertEquals("srn:ixmerio:shortform:sf-3", awaitMain { previewTraces("PREVIEW_SHOWN").firstOrNull()?.body()?.asJsonObject?.get("srn")?.asString })

        // The root of the latest popup window, which receives the synthetic touches below.
        val popup = shadowOf(app).latestPopupWindow.contentView
        // A tap in the middle of the preview (the close button is in its corner).
        val x = popup.width / 2f
        // Half the popup height, half the width above: the middle of the preview.
        val y = popup.height / 2f
        // DOWN at time 0 and UP at time 10 at the same point make a tap.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))

        // The tap opens the viewer activity from the intent it started.
        val viewer = startedFeed(IxmeRioShortsViewerActivity::class.java)
        // The viewer starts at the previewed shortform.
        assertEquals("sf-3", awaitMain { viewer.feed().shownIds().firstOrNull() })
        // Hiding the popup does not close the viewer already opened.
        IxmeRioShortform.hidePreview()
        // The flag is false at once after hidePreview.
        assertFalse(IxmeRioShortform.isShowingPreview())
        // The hidden event reaches the server as a trace, possibly later.
        assertNotNull(awaitMain { previewTraces("PREVIEW_HIDDEN").firstOrNull() })
    }

    /**
     * Recorded trace requests whose body has the given eventName.
     */
    private fun previewTraces(name: String) =
        server.recorded("shortformEventTrace").filter { it.body().asJsonObject["eventName"]?.asString == name }

    // ------------------------------------------------------------------ page events and messages back

    @Test
    fun aMuteFromThePageMutesThePlayerAndIsReportedBack() {
        // A normal feed with its first card laid out.
        val feed = openFeed()

        // The page asks to mute, with no video URL.
        feed.page().onReceiveIxmerioShortsEvent(event("SET_VIDEO_MUTE"), """{"videoUrl":null,"mute":true}""")

        // Waits for a script sent to the page that names ON_VIDEO_MUTED.
        val script = awaitMain { feed.lastScript()?.takeIf { "'ON_VIDEO_MUTED'" in it } }!!
        // The script is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(script, script.startsWith("window.cloud?.ixmerio?.ExternalMessageManager?.send('ON_VIDEO_MUTED', "))
        // The message back reports muted as true.
        assertTrue(script, "\"muted\":true" in script)
    }

    @Test
    fun aPageEventWithoutMetadataIsDroppedAndTheNextIsHandled() {
        // Both events below go to the same card's bridge.
        val feed = openFeed()
        val page = feed.page()

        // This event has a name but no metadata, so it is dropped.
        page.onReceiveIxmerioShortsEvent(JSONObject().put("name", "CLOSE").toString(), null)
        // The same name with metadata must still be handled after the dropped one.
        page.onReceiveIxmerioShortsEvent(event("CLOSE"), null)

        // The feed finishes, so the second event was handled.
        assertTrue(awaitMain { feed.isFinishing.takeIf { it } } == true)
    }

    // ------------------------------------------------------------------ bridge on the host's WebView

    @Test
    fun theBridgeOnTheHostsWebViewPassesProductClicksAndSendsMessages() {
        // The host activity owns the WebView and is the lifecycle owner for the observer below.
        val activity = open(ComponentActivity::class.java)
        // A plain WebView of the host's, not one the SDK created.
        val webView = WebView(activity)
        // Registers the SDK's bridge on the host's WebView.
        IxmeRioShortform.connectBridgeInterface(activity, webView)
        // The product part of the last value the observer received.
        var clicked: IxmeRioShortformProductData? = null
        // The observed value is a pair whose second member is the product.
        IxmeRioShortformBridgeObserver.productData.observe(activity) { clicked = it?.second }

        // The bridge object on the host's WebView, typed as the common bridge interface.
        val page = shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as cloud.ixmerio.sdk.common.webview.IxmeRioBridgeInterface
        // The same product-click event a card page would send.
        page.onReceiveIxmerioShortsEvent(event("ON_CLICK_PRODUCT_ITEM"),
            """{"shorts":{"shortsId":"sf-2","srn":"srn:ixmerio:shortform:sf-2"},"product":{"productId":"p-103","url":"https://shop.example/p-103"}}""")
        // Waits for the observer to receive the clicked product.
        assertEquals("p-103", awaitMain { clicked }?.productId)

        // Sends a message with an empty body toward the page.
        IxmeRioShortformBridgeObserver.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_HIDDEN, IxmeRioShortformMessageEmpty())
        // The script is evaluated from posted work.
        idle()
        // The exact script: the message name in quotes and an empty JSON object as its body.
        assertEquals("window.cloud?.ixmerio?.ExternalMessageManager?.send('ON_SHORTFORM_PREVIEW_HIDDEN', {})", shadowOf(webView).lastEvaluatedJavascript)
    }

    // ------------------------------------------------------------------ native comment input

    @Test
    fun thePagesCommentInputIsNativeAndItsTextGoesToThePage() {
        // A normal feed with its first card laid out.
        val feed = openFeed()

        // The page asks for the native comment input.
        feed.page().onReceiveIxmerioShortsEvent(event("SHOW_COMMENT_NATIVE_INPUT"), null)
        // Waits until the latest dialog is showing.
        val dialog = awaitMain { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }!!
        // Types into the dialog's text field.
        dialog.findViewById<EditText>(R.id.etChat).setText("Lovely shade")
        // Sending passes the text to the page.
        dialog.findViewById<View>(R.id.btSend).performClick()

        // Waits for the script that carries the comment input value.
        val script = awaitMain { feed.lastScript()?.takeIf { "SEND_SHORTFORM_COMMENT_INPUT_VALUE" in it } }!!
        // The typed text appears in that script.
        assertTrue(script, "Lovely shade" in script)
    }

    // ------------------------------------------------------------------ UI options

    @Test
    fun theFeedWindowFollowsTheUiOptions() {
        // The options are set before the feed opens, since its window is set up as the activity
        // starts.
        IxmeRioShortform.setSoftInputMode(IxmeRioSoftInputMode.ADJUST_PAN)
        // Only the status bar color is given.
        IxmeRioShortform.setSystemBarColor(IxmeRioShortformSystemBarColorData(statusBarColor = 0xFF112233.toInt()))

        // openFeed returns the feed activity; its window is checked.
        val window = openFeed().window

        // Masking keeps only the adjust bits, so any soft-input state bits do not affect the
        // comparison.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
        // The status bar has the color set through IxmeRioShortform.
        assertEquals(0xFF112233.toInt(), window.statusBarColor)
    }
}
