package cloud.ixmerio.sdk.shorts

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.json.JSONObject
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The shortform views and feeds, used as a host app uses them, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformTest {

    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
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
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        IxmeRioNetwork.shortsConfig = null
        IxmeRioShortform.setHandler(IxmeRioShortformHandler())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper, its clock moving on (animation frames, delays), until [value] gives
     * something: lists come over real HTTP.
     */
    private fun <T> awaitMain(timeoutMs: Long = 5000, value: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun <A : android.app.Activity> open(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** A host screen with one of the SDK's views in it. */
    private fun <V : View> host(make: (Context) -> V): V {
        val activity = open(ComponentActivity::class.java)
        return make(activity).also {
            activity.setContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /** The full-screen feed the last IxmeRioShortform.play started. */
    private fun <A : IxmeRioShortformDetailTypeBaseActivity> startedFeed(type: Class<A>): A {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return open(type, intent)
    }

    private val View.recyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun View.shownIds(): List<String?> =
        (recyclerView.adapter as IxmeRioShortformAdapter).currentList.map { it.shortsId }

    private fun IxmeRioShortformDetailTypeBaseActivity.feed() =
        findViewById<IxmeRioShortformDetailTypeView>(R.id.activityShortsDetailSwipeFeedView)

    /** The page of the feed's current card: the SDK's object the page script calls. */
    private fun IxmeRioShortformDetailTypeBaseActivity.page(): IxmeRioShortformBridgeInterface {
        val webView = awaitMain { feed().recyclerView.findViewById<View>(R.id.viewShortsIxmeRioWebView) } as WebView
        return shadowOf(webView).getJavascriptInterface("IxmeRioBridgeInterface") as IxmeRioShortformBridgeInterface
    }

    private fun event(name: String, type: String = "CUSTOMER_MESSAGE") =
        JSONObject().put("name", name).put("metadata", JSONObject().put("type", type)).toString()

    // ------------------------------------------------------------------ E4 card view, E1 feed

    @Test
    fun cardViewShowsTheCollectionAndATapOpensTheFeedAtThatCard() {
        val view = host { IxmeRioShortformCardTypeView(it) }
        view.shortsCollectionId = "col-beauty"
        view.submit()

        // sf-6 of the collection is closed: the server leaves it out.
        assertEquals(listOf("sf-1", "sf-2"), awaitMain { view.shownIds().takeIf { it.isNotEmpty() } })
        val second = awaitMain { view.recyclerView.findViewHolderForAdapterPosition(1) }!!
        second.itemView.performClick()

        val feed = startedFeed(IxmeRioShortformDetailTypeNormalActivity::class.java).feed()
        assertEquals("sf-2", awaitMain { feed.shownIds().firstOrNull() })
        assertEquals(listOf("sf-2", "sf-1"), feed.shownIds())
    }

    // ------------------------------------------------------------------ E2 feed for an id list

    @Test
    fun pagingPastTheEndAsksTheHostForMoreIdsAndShowsThem() {
        var asked = 0
        IxmeRioShortform.play(app, IxmeRioShortformIdsData(ids = listOf(IxmeRioShortformIdData("sf-1")), currentId = "sf-1"),
            IxmeRioShortformMoreSuspendListener {
                asked++
                IxmeRioShortformIdsMoreData(ids = listOf(IxmeRioShortformIdData("sf-3"), IxmeRioShortformIdData("sf-4")), hasMore = true)
            })
        val feed = startedFeed(IxmeRioShortformDetailTypeForIdsActivity::class.java).feed()
        assertEquals(listOf("sf-1"), awaitMain { feed.shownIds().takeIf { it.isNotEmpty() } })

        // The viewer swipes up on the last card.
        feed.recyclerView.smoothScrollBy(0, 2000)

        assertEquals(listOf("sf-1", "sf-3", "sf-4"), awaitMain { feed.shownIds().takeIf { it.size == 3 } })
        assertEquals(1, asked)
    }

    // ------------------------------------------------------------------ E9 page events, E11 host callbacks

    @Test
    fun aProductClickOnThePageReachesTheHostHandler() {
        val clicks = mutableListOf<Pair<IxmeRioShortformIdentifier?, String?>>()
        val handler = object : IxmeRioShortformHandler() {
            override fun getOnClickProductListener() = IxmeRioShortformProductListener { _, identifier, product ->
                clicks += identifier to product.url
            }
        }
        IxmeRioShortform.play(app, IxmeRioShortformCollectionData(shortsId = "sf-1").apply { this.handler = handler })
        val feed = startedFeed(IxmeRioShortformDetailTypeNormalActivity::class.java)
        awaitMain { feed.feed().shownIds().firstOrNull() }

        feed.page().onReceiveIxmerioShortsEvent(event("ON_CLICK_PRODUCT_ITEM"),
            """{"shorts":{"shortsId":"sf-1","srn":"srn:ixmerio:shortform:sf-1"},"product":{"productId":"p-1","url":"https://shop.example/p-1"}}""")

        assertEquals(IxmeRioShortformIdentifier("sf-1", "srn:ixmerio:shortform:sf-1") to "https://shop.example/p-1", awaitMain { clicks.firstOrNull() })
    }

    // ------------------------------------------------------------------ E3 data without UI

    @Test
    fun getHandsTheParsedCollectionToItsListener() {
        val activity = open(ComponentActivity::class.java)
        var received: IxmeRioShortformCollectionResponse? = null
        IxmeRioShortform.get(activity, IxmeRioShortformCollectionData(shortsCollectionId = "col-outdoor"), object : IxmeRioShortformCollectionListener {
            override fun onData(data: IxmeRioShortformCollectionResponse) { received = data }
            override fun onError(throwable: Throwable) = throw AssertionError(throwable)
        })

        val response = awaitMain { received }!!
        assertEquals(listOf("sf-3", "sf-4"), response.shortsList?.map { it.shortsId })
        assertEquals("Out and about", response.title)
    }

    @Test
    fun getWithoutAnAccessKeyReportsTheError() {
        IxmeRioCommon.setAccessKey(null)
        var error: Throwable? = null
        IxmeRioShortform.get(open(ComponentActivity::class.java), null, object : IxmeRioShortformCollectionListener {
            override fun onData(data: IxmeRioShortformCollectionResponse) = throw AssertionError("no data expected")
            override fun onError(throwable: Throwable) { error = throwable }
        })

        assertEquals(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY.code, (error as IxmeRioCommonError).code)
    }
}
