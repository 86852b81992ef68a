package cloud.ixmerio.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.ProviderInfo
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.provider.Settings
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.File
import java.time.Duration

/**
 * Runs [ExampleHostActivity] on Robolectric (the Android host here: JUnit's runner is only how
 * Robolectric starts) against the stand-in backend, presses each button and prints what it did.
 * Nothing is asserted; `mvn test` does not run it (README: "Example host app").
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ExampleHostRun {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun run() {
        val server = IxmeRioStandInServer.start()
        IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
        println("stand-in server: ${server.baseUrl()} (IxmeRioNetworkModule.configBaseUrl points at it)")
        // What the platform does at app start: the SDK's providers get the Application.
        listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }

        // The device: it has an ANDROID_ID, and the user grants the camera and the microphone when asked.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        host.buttons.forEach { (label, button) ->
            println("\n[$label]")
            val seen = server.requests().size
            val signalled = server.recorded("rtcSignaling").size
            button.performClick()
            settle()
            shadowOf(host).peekNextStartedActivityForResult()?.takeIf { it.requestCode >= 0 }?.let { asked ->
                // The system's photo picker: the user picks a 5 s video.
                shadowOf(host).nextStartedActivityForResult
                shadowOf(app).nextStartedActivity
                println("  asked the system for a video (${asked.intent.action}); the user picks one")
                shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pickedVideo())))
                settle()
            }
            shadowOf(app).nextStartedActivity?.let { intent ->
                println("  opened ${intent.component?.className}")
                intent.extras?.keySet()?.forEach { key -> println("    $key = ${intent.extras?.get(key)}") }
                // What the system does next: the activity starts, then the user leaves it.
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val opened = Robolectric.buildActivity(type, intent).setup()
                settle()
                opened.get().window.decorView.firstWebView()?.let { shadowOf(it).lastLoadedUrl }?.let { println("  its page: $it") }
                opened.pause().stop().destroy()
            }
            if (IxmeRio.isShowingPreviewPopup()) {
                println("  a preview popup is on the host's window")
                IxmeRio.hidePreviewPopup()
            }
            host.findViewById<android.view.View>(ExampleHostActivity.R_ID_CARDS)?.takeIf { label == "Shortform cards" }?.let { cards ->
                val list = cards.findViewById<RecyclerView>(cloud.ixmerio.sdk.R.id.recyclerView)
                println("  card view on the host's screen with ${list?.adapter?.itemCount} cards")
            }
            server.requests().drop(seen).forEach { println("  server got: $it") }
            server.recorded("rtcSignaling").drop(signalled).forEach {
                println("  signalling server got: ${it.body().asJsonObject["command"]}")
            }
        }
        IxmeRio.hidePreviewPopup()
        settle()
        server.stop()
    }

    private fun View.firstWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).firstWebView() }
        else -> null
    }

    /** A 5 s test video made with Debian's ffmpeg, as if from the device's gallery. */
    private fun pickedVideo(): File = File.createTempFile("picked", ".mp4").also {
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=24",
            "-t", "5", "-pix_fmt", "yuv420p", it.absolutePath).inheritIO().start().waitFor()
    }

    /** Lets the SDK's work finish: its HTTP calls go to the stand-in on other threads. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
    }
}
