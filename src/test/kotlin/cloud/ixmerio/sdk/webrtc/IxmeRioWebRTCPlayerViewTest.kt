/*
 * These tests drive IxmeRioWebRTCPlayerView inside a Robolectric ComponentActivity against a local
 * IxmeRioStandInServer, and check what reaches the server's "rtcSignaling" recording. Each test
 * first builds a signalling URL: it reads masterLiveUrl from the server's closet call and swaps in
 * the campaign key it wants. It then polls with awaitMain until the view's LiveData or the
 * recorded messages reach the expected state. Every test gets a fresh server and a freshly
 * attached view.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.awaitMain
import androidx.activity.ComponentActivity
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
import org.robolectric.Shadows.shadowOf

/** The rules of the WebRTC player's signalling, through the player's WebRTC view. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioWebRTCPlayerViewTest {

    /**
     * A new server per test, so the recorded signalling messages start empty in each test.
     */
    private lateinit var server: IxmeRioStandInServer
    private lateinit var view: IxmeRioWebRTCPlayerView

    @Before
    fun setUp() {
        server = IxmeRioStandInServer.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        view = IxmeRioWebRTCPlayerView(activity)
        // The view is attached to the activity's content, which gives it a ViewGroup parent that
        // the detach test can remove it from.
        activity.setContentView(view)
    }

    @After
    fun tearDown() {
        // The player is released before the server stops, so the view is no longer signalling when
        // its server goes away.
        view.releaseVideo()
        server.stop()
    }

    /** The signalling URL of campaign ck (the stand-in's discovery call names that of ck-103). */
    private fun signalingUrl(ck: String) =
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("${server.baseUrl()}/rtc/v1/ck-103/closet").build())
            .execute().use { com.google.gson.JsonParser.parseString(it.body!!.string()).asJsonObject["masterLiveUrl"].asString }
            .replace("ck-103", ck)

    /**
     * This keeps the recorded rtcSignaling bodies whose "command" matches, in the order they were
     * recorded; the rendition test relies on that order when it reads entries 0 and 1.
     */
    private fun sent(command: String) =
        server.recorded("rtcSignaling").map { it.body().asJsonObject }.filter { it["command"].asString == command }

    @Test
    fun aRefusedSignallingUrlIsReportedAndRetriedOnTheUrlTheCallerChangesTo() {
        view.playVideo(signalingUrl("ck-101")) // a campaign without RTC egress: the server refuses it

        assertEquals(404, awaitMain { view.errorLiveData.value })
        assertNotNull(awaitMain { view.retryLiveData.value })
        // A refused URL gets as far as an error and a retry offer, and no answer is ever sent.
        assertTrue(sent("answer").isEmpty())

        // playVideo is not called again: changing the current URL alone starts the new attempt.
        view.changeCurrentUrl(signalingUrl("ck-103"))
        assertNotNull(awaitMain { sent("answer").firstOrNull() })
        assertEquals(signalingUrl("ck-103"), view.getCurrentUrl())
    }

    @Test
    fun aViewDetachedWhilePlayingPlaysAgainOnceAttachedAgain() {
        view.playVideo(signalingUrl("ck-103"))
        assertNotNull(awaitMain { sent("answer").firstOrNull() })

        val parent = view.parent as android.view.ViewGroup
        parent.removeView(view)
        // Playback stops as soon as the view leaves its parent, before any wait.
        assertFalse(view.isPlaying)
        parent.addView(view)
        view.playVideo(signalingUrl("ck-103"))

        // Exactly two answers are expected: one for the first play and one for the play after
        // reattaching.
        assertNotNull(awaitMain { sent("answer").takeIf { it.size == 2 } })
    }

    @Test
    fun aResolutionEndingInPIsAskedForByNameAnythingElseSwitchesToAuto() {
        view.playVideo(signalingUrl("ck-103"))
        val answer = awaitMain { sent("answer").firstOrNull() }!!

        view.changeResolution("720p")
        view.changeResolution("auto")

        val renditions = awaitMain { sent("change_rendition").takeIf { it.size == 2 } }!!
        assertEquals("720p", renditions[0]["rendition_name"].asString)
        assertFalse(renditions[0]["auto"].asBoolean)
        // The rendition request carries the id of the answer, which ties it to the same signalling
        // session.
        assertEquals(answer["id"].asLong, renditions[0]["id"].asLong)
        // For "auto", no rendition_name is sent at all; only the auto flag is set.
        assertFalse(renditions[1].has("rendition_name"))
        assertTrue(renditions[1]["auto"].asBoolean)
    }
}
