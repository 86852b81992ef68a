/*
 * Calls the network module directly against an OkHttp MockWebServer, checking the error it throws
 * on an HTTP failure and how it builds a request from queries, headers and the common settings.
 * tearDown shuts the server down and clears the auth state that the second test sets.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IxmeRioNetworkModuleTest {

    /**
     * MockWebServer starts itself on the first url() call.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        IxmeRioCommon.setAuth(null)
    }

    @Test
    fun httpErrorReachesTheCallerWithTheServersStatusText() {
        server.enqueue(MockResponse().setStatus("HTTP/1.1 503 Campaign Offline"))
        val error = assertThrows(IxmeRioException::class.java) {
            runBlocking {
                IxmeRioNetworkModule.call<Map<String, Any>>(IxmeRioNetworkModule.Method.GET, server.url("/live").toString())
            }
        }
        // The message is the reason phrase of the status line, not a generic text.
        assertEquals("Campaign Offline", error.message)
    }

    @Test
    fun requestCarriesUtmQueriesAndCommonHeadersOverTheCallers() {
        server.enqueue(MockResponse().setBody("{\"ok\":true}"))
        IxmeRioCommon.setUtmSource("newsletter")
        IxmeRioCommon.setAuthToken("host-token")

        val answer = runBlocking {
            // A null query value is dropped from the URL, and the common utm_source comes before
            // the caller's queries.
            IxmeRioNetworkModule.call<Map<String, Any>>(
                IxmeRioNetworkModule.Method.POST, server.url("/event").toString(),
                requestBodyData = mapOf("name" to "click"), queries = mapOf("page" to 2, "skip" to null),
                headers = mapOf("Authorization" to "Bearer caller", "x-extra" to "1")
            )
        }

        assertEquals(true, answer["ok"])
        val request = server.takeRequest()
        assertEquals("/event?utm_source=newsletter&page=2", request.path)
        // The common auth token replaces the caller's Authorization header, while other caller
        // headers such as x-extra are kept.
        assertEquals("Bearer host-token", request.getHeader("Authorization"))
        assertEquals("1", request.getHeader("x-extra"))
        assertEquals("{\"name\":\"click\"}", request.body.readUtf8())
    }
}
