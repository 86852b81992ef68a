/*
 * Tests the full-type shortform feed opened through IxmeRioShortform.play with a single shortform
 * id. The test captures the intent that play started and builds the feed activity from it. It then
 * checks that the feed's list starts with the requested id and holds more, and that adapter
 * position 0 is bound to the full-screen detail holder. setUp starts a local server, points the
 * base URL at it, attaches the auth provider and sets the access key; tearDown stops the server
 * and clears the cached shortform config.
 */
package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.awaitMain
import android.app.Application
import android.content.pm.ProviderInfo
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The old full-type shortform feed (003), opened through its entry as a host app does, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioShortformFullTypeTest {

    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        IxmeRioAuthProvider().attachInfo(app, ProviderInfo())
        IxmeRioCommon.setAccessKey("ak-demo")
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so a config fetched from this test's server is not reused by the next test.
        IxmeRioNetwork.shortsConfig = null
    }

    @Test
    fun playByShortformIdOpensTheFullTypeFeedWithThatShortformFirst() {
        // Play by shortform id alone; the third argument is left null.
        IxmeRioShortform.play(app, "sf-2", null)

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IxmeRioShortformFullTypeActivity::class.java.name, intent.component?.className)
        // setup runs the activity through create, start and resume, which starts its data load.
        val controller = Robolectric.buildActivity(IxmeRioShortformFullTypeActivity::class.java, intent).setup()
        val feed = controller.get().fullSwipeFeedView

        // Waits until the feed's list is non-empty, then takes its ids in order.
        val ids = awaitMain { feed.shortsList.map { it.shortsId }.takeIf { it.isNotEmpty() } }
        assertEquals("sf-2", ids?.first())
        // More than one item means the feed continues past the requested shortform.
        assertTrue(ids!!.size > 1)
        // the FULL view type's page: the full-screen detail holder
        val recyclerView = feed.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until position 0 has a bound holder in the feed's RecyclerView.
        val first = awaitMain { recyclerView.findViewHolderForAdapterPosition(0) }
        assertTrue(first is IxmeRioShortformAdapter.DetailTypeHolderPlayer)
        // There is no controller list in this class, so the activity is torn down here.
        controller.pause().stop().destroy()
    }
}
