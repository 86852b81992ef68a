/*
 * Runs the SDK's network calls for config, host config, player event traces and conversions
 * against a local backend server that records each request. setUp points the network module's base
 * URL at the server and sets the context and access key in the shared singletons; tearDown stops
 * the server and clears the cached configs and auth, so no test inherits another test's state.
 * Event sends that are not awaited are found by polling the server's recorded requests, while
 * suspend calls are awaited with runBlocking.
 */
package cloud.ixmerio.sdk.network

import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerCampaignEventTraceInfo
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest
import cloud.ixmerio.stub.IxmeRioStandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's own network path against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioBackendTest {

    private lateinit var server: IxmeRioStandInServer

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        // Every SDK request starts from this base URL, so all of them reach the server started
        // above.
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        IxmeRioCommon.atomicContext.set(ApplicationProvider.getApplicationContext())
        IxmeRioCommon.setAccessKey("ak-demo")
    }

    @After
    fun tearDown() {
        server.stop()
        // Cached configs and auth live in singletons; clearing them makes the next test fetch
        // everything again.
        IxmeRioNetwork.clearShortsConfig()
        IxmeRioNetwork.hostConfig = null
        IxmeRioCommon.setAuth(null)
    }

    private fun awaitRecorded(kind: String): List<IxmeRioStandInServer.Recorded> {
        // Polls every 20 ms for up to 5000 ms; if nothing arrives it returns the empty list, and
        // the caller's single() then throws.
        val until = System.currentTimeMillis() + 5000
        while (server.recorded(kind).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        return server.recorded(kind)
    }

    @Test
    fun remoteConfigIsFetchedAndTheIssuedGuestUidKept() {
        val config = runBlocking { IxmeRioNetwork.getSafeShortsConfig() }

        assertEquals(server.baseUrl(), config.shortformApiEndpoint)
        assertTrue(config.sdk!!.detailUrl!!.startsWith(server.baseUrl()))
        // Fetching the config also stores a guest uid issued by the server.
        assertTrue(IxmeRioCommon.getGuestUid()!!.startsWith("guest-"))
        // The host config names the server as the event trace host, so event traces are sent back
        // to the same server.
        assertEquals(server.baseUrl(), runBlocking { IxmeRioNetwork.getSafeHostConfig() }.campaign?.eventTraceHost)
    }

    @Test
    fun playerEventTraceReachesTheEventTraceHost() {
        // Not awaited here, so the request is found by polling in awaitRecorded.
        IxmeRioEvent.sendPlayerEventTrace(
            IxmeRioPlayerEventTraceRequest(
                listOf(IxmeRioPlayerCampaignEventTraceInfo(eventCategory = "PLAYER", eventName = "PLAY")), 101, "session-1"
            )
        )

        val event = awaitRecorded("campaignEventTrace").single()
        assertEquals("ak-demo", event.accessKey())
        // 101 is the campaign id passed as the request's second argument.
        assertEquals(101, event.body().asJsonObject["campaignId"].asInt)
        assertEquals("PLAY", event.body().asJsonObject["campaignEventTraceInfos"].asJsonArray[0].asJsonObject["eventName"].asString)
    }

    @Test
    fun conversionReachesTheConversionHost() {
        IxmeRioCommon.setAnonId("anon-7")
        IxmeRioEvent.sendConversionEvent(
            IxmeRioConversionData(type = "PURCHASE", products = listOf(IxmeRioConversionProductData(sku = "LUM-SERUM-30")), orderId = "order-1")
        )

        val body = awaitRecorded("conversion").single().body().asJsonObject
        assertEquals("PURCHASE", body["type"].asString)
        assertEquals("order-1", body["orderId"].asString)
        // The anon id set on the common singleton is added to the conversion body even though the
        // conversion data does not carry it.
        assertEquals("anon-7", body["anonId"].asString)
        assertEquals("LUM-SERUM-30", body["products"].asJsonArray[0].asJsonObject["sku"].asString)
    }

    @Test
    fun withoutAnAccessKeyTheConfigIsRefusedAndNoEventIsSent() {
        IxmeRioCommon.setAccessKey(null)

        // With no access key the config call throws before anything is fetched, and the error is
        // carried as IxmeRioCommonError.
        val error = assertThrows(IxmeRioCommonError::class.java) { runBlocking { IxmeRioNetwork.getSafeShortsConfig() } }
        assertEquals(IxmeRioCommonErrorCode.NOT_INITIALIZED_ACCESS_KEY, error.code)
        runBlocking { IxmeRioEventServiceImpl().sendPlayerEventTrace(IxmeRioPlayerEventTraceRequest(null, 101)) }
        // The service call was awaited inside runBlocking, so the server can be checked at once.
        assertTrue(server.recorded("campaignEventTrace").isEmpty())
    }

    @Test
    fun theServersErrorMessageReachesTheCaller() {
        IxmeRioCommon.setAccessKey("ak-unknown")

        val error = assertThrows(IxmeRioCommonError::class.java) { runBlocking { IxmeRioNetwork.getSafeShortsConfig() } }
        // The server's 401 status becomes the error code, and the server's message, which names
        // the key, becomes the error message.
        assertEquals(401, error.code)
        assertTrue(error.message!!.contains("ak-unknown"))
    }
}
