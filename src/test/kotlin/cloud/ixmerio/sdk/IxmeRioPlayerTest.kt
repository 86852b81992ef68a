package cloud.ixmerio.sdk

import android.app.Application
import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live player, opened and driven through IxmeRio as a host app does. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPlayerTest {

    private lateinit var server: IxmeRioStandInServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        // What the platform does at the host app's start: the SDK's init-only providers get the
        // Application as their context.
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
        IxmeRio.setAccessKey("ak-demo")
    }

    @After
    fun tearDown() {
        server.stop()
        IxmeRioNetwork.hostConfig = null
    }

    private fun openPlayer(campaignKey: String): IxmeRioPlayerActivity {
        IxmeRio.play(app, IxmeRioPlayerData(campaignKey))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IxmeRioPlayerActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(IxmeRioPlayerActivity::class.java, intent).setup().get()
    }

    @Test
    fun playOpensThePlayerOnTheLandingPageOfTheCampaign() {
        IxmeRio.setAuthToken("host-token")
        val activity = openPlayer("ck-102")

        val url = Uri.parse(shadowOf(activity.findViewById<IxmeRioPlayerWebView>(R.id.playerWebView)).lastLoadedUrl)
        assertEquals("ak-demo", url.getQueryParameter("ak"))
        assertEquals("ck-102", url.getQueryParameter("ck"))
        assertEquals("host-token", url.getQueryParameter("tk"))
    }
}
