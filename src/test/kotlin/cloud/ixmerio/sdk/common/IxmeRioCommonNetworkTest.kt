/*
 * Tests of the request headers that IxmeRioCommonNetwork builds from IxmeRioCommon's auth state,
 * and of IxmeRioNetworkChecker with no active network. With a user set, the Authorization header
 * is a Bearer token whose payload carries the user and the access key. A host token replaces it,
 * and the guest uid header appears only once the token is cleared. tearDown clears the auth state
 * so no token or user reaches later tests.
 */
package cloud.ixmerio.sdk.common

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IxmeRioCommonNetworkTest {

    @After
    fun tearDown() {
        IxmeRioCommon.setAuth(null)
        IxmeRioCommon.clearAuth()
    }

    @Test
    fun setUserGivesRequestsABearerTokenForThatUser() {
        // The SDK's context is set before the access key and user.
        IxmeRioCommon.atomicContext.set(ApplicationProvider.getApplicationContext())
        IxmeRioCommon.setAccessKey("ak-test")
        IxmeRioCommon.setUser(IxmeRioCommonUser("user-1", userName = "Mina", gender = IxmeRioCommonUserGender.FEMALE))

        val authorization = IxmeRioCommonNetwork.getHeader()["Authorization"]!!
        assertTrue(authorization.startsWith("Bearer "))
        // The token's middle dot-separated segment is decoded from Base64 and read as JSON, as for
        // a JWT payload.
        val payload = JSONObject(String(Base64.decode(authorization.removePrefix("Bearer ").split('.')[1], Base64.DEFAULT)))
        assertEquals("user-1", payload.getString("userId"))
        assertEquals("Mina", payload.getString("userName"))
        // The FEMALE gender is sent as "f".
        assertEquals("f", payload.getString("gender"))
        assertEquals("ak-test", payload.getString("accessKey"))
        // The header property also carries the OS type header, with value "a".
        assertEquals("a", IxmeRioCommonNetwork.header["x-sl-player-os-type"])
    }

    @Test
    fun guestUidIsSentOnlyWithoutAToken() {
        IxmeRioCommon.setAccessKey("ak-test")
        IxmeRioCommon.setGuestUid("guest-9")
        IxmeRioCommon.setAuthToken("host-token")
        // A token set by the host is sent as is after "Bearer ".
        assertEquals("Bearer host-token", IxmeRioCommonNetwork.getHeader()["Authorization"])
        // While a token is set, the guest uid header is left out.
        assertNull(IxmeRioCommonNetwork.getHeader()["x-sl-guest-uid"])

        IxmeRioCommon.clearAuth()
        // After clearAuth there is no Authorization header, and the guest uid set earlier is sent
        // instead.
        assertNull(IxmeRioCommonNetwork.getHeader()["Authorization"])
        assertEquals("guest-9", IxmeRioCommonNetwork.getHeader()["x-sl-guest-uid"])
    }

    @Test
    fun withNoActiveNetworkTheDeviceCountsAsOffline() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // With null active network info, both the general check and the Wi-Fi check must return
        // false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        assertFalse(IxmeRioNetworkChecker.isConnect(app))
        assertFalse(IxmeRioNetworkChecker.isConnectWifi(app))
    }
}
