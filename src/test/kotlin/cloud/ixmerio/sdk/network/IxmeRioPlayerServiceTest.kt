/*
 * Calls the player service's live endpoint against a local backend server for a known campaign, an
 * unknown one, an empty campaign key and a missing access key. setUp points the base URL at the
 * server and sets the context and access key; tearDown stops the server and clears the host config
 * and auth, so each test fetches the host config again.
 */
package cloud.ixmerio.sdk.network

import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorCode
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveOrientation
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

/** The player's live-campaign API against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPlayerServiceTest {

    private lateinit var server: IxmeRioStandInServer

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        IxmeRioCommon.atomicContext.set(ApplicationProvider.getApplicationContext())
        IxmeRioCommon.setAccessKey("ak-demo")
    }

    @After
    fun tearDown() {
        server.stop()
        // The host config is cached in a singleton; clearing it makes each test fetch it from its
        // own server.
        IxmeRioNetwork.hostConfig = null
        IxmeRioCommon.setAuth(null)
    }

    @Test
    fun liveAnswersTheCampaignOfTheKey() {
        val live = runBlocking { IxmeRioPlayerServiceImpl().live("ak-demo", "ck-102") }

        // Campaign key ck-102 resolves to campaign 102, which is on air, in landscape orientation,
        // with its HLS URL on the server.
        assertEquals(102, live.campaignId)
        assertEquals(IxmeRioPlayerCampaignStatus.ONAIR, live.campaignStatus)
        assertEquals(IxmeRioPlayerLiveOrientation.LANDSCAPE, live.orientation)
        assertEquals("${server.baseUrl()}/media/live/102.m3u8", live.liveUrl)
    }

    @Test
    fun anUnknownCampaignFails() {
        val error = assertThrows(IxmeRioException::class.java) {
            runBlocking { IxmeRioPlayerServiceImpl().live("ak-demo", "ck-999") }
        }
        // An unknown key still fails with IxmeRioException, and its message is not empty.
        assertTrue(error.message!!.isNotEmpty())
    }

    @Test
    fun anEmptyCampaignKeyIsRefusedBeforeAnyRequest() {
        val error = assertThrows(IxmeRioCommonError::class.java) {
            runBlocking { IxmeRioPlayerServiceImpl().live("ak-demo", "") }
        }
        // An empty campaign key fails with IxmeRioCommonError and the NOT_INITIALIZED_CAMPAIGN_KEY
        // code.
        assertEquals(IxmeRioCommonErrorCode.NOT_INITIALIZED_CAMPAIGN_KEY, error.code)
    }

    @Test
    fun withoutAnAccessKeyTheHostConfigIsRefused() {
        IxmeRioCommon.setAccessKey(null)
        val error = assertThrows(IxmeRioCommonError::class.java) {
            // The access key passed to live is ignored by this check; the missing common key alone
            // makes the call fail.
            runBlocking { IxmeRioPlayerServiceImpl().live("ak-demo", "ck-101") }
        }
        assertEquals(IxmeRioCommonErrorCode.NOT_INITIALIZED_ACCESS_KEY, error.code)
    }
}
