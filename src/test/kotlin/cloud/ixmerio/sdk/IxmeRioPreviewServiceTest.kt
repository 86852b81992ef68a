/*
 * Checks the overlay preview service by binding to it as a host would. The service is created
 * through Robolectric and its binder is registered on the shadow Application, so bindService hands
 * it to the connection. The connection starts the preview on the URI IxmeRio builds and installs
 * tap and close listeners. The test then finds the overlay among all window views, checks its type
 * and landing URL, simulates a tap and the close broadcast, and destroys the service to check the
 * window is gone.
 */
package cloud.ixmerio.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import cloud.ixmerio.sdk.common.provider.IxmeRioAuthProvider
import cloud.ixmerio.sdk.network.IxmeRioNetworkModule
import cloud.ixmerio.sdk.provider.IxmeRioSDKContentProvider
import cloud.ixmerio.stub.IxmeRioStandInServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 1.4.3 overlay preview window, bound the way IxmeRio 1.4.3's showPreview(ck) bound it. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioPreviewServiceTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Keeps only windows that contain the preview view, so other windows in the process are not
     * counted.
     */
    private fun overlays() = WindowManagerGlobal.getInstance().windowViews
        .filter { it.findViewById<View>(R.id.ixmerioPlayerView) != null }

    @Test
    fun theBoundServiceShowsTheCampaignOverOtherAppsAndReportsTapAndClose() {
        val server = IxmeRioStandInServer.start()
        try {
            IxmeRioNetworkModule.configBaseUrl = server.baseUrl()
            listOf(IxmeRioAuthProvider(), IxmeRioSDKContentProvider()).forEach { it.attachInfo(app, ProviderInfo()) }
            IxmeRio.clearParameters()
            IxmeRio.setAccessKey("ak-demo")

            // showPreview("ck-101"): bind with the key; the connection starts the preview on the landing URL
            val intent = Intent(app, IxmeRioPreviewService::class.java).putExtra("ck", "ck-101")
            val controller = Robolectric.buildService(IxmeRioPreviewService::class.java, intent).create()
            // Must come before bindService: it makes the shadow Application deliver this binder to
            // onServiceConnected.
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, IxmeRioPreviewService::class.java), controller.get().onBind(intent)
            )
            val touched = mutableListOf<String>()
            var closed = 0
            app.bindService(intent, object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
                    val service = (binder as IxmeRioPreviewService.PreviewBinder).service()
                    // The URI carries only the access key and parameters set above; the landing's
                    // ck-101 was given only in the intent's "ck" extra.
                    service.start(IxmeRio.buildIxmeRioUri().toString())
                    service.setOnPreviewTouchListener({ _, campaignKey -> touched += campaignKey }, { closed++ })
                }

                override fun onServiceDisconnected(name: ComponentName?) {}
            }, Context.BIND_AUTO_CREATE)
            // Runs the queued connection callback, which starts the preview and adds its window.
            idle()

            // single fails if the service added no overlay or more than one.
            val window = overlays().single()
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (window.layoutParams as WindowManager.LayoutParams).type)
            val preview = window.findViewById<IxmeRioPreview>(R.id.ixmerioPlayerView)
            val page = preview.findViewById<ViewGroup>(R.id.viewPreviewIxmerioPlayerWebViewParent)
                .getChildAt(0) as IxmeRioPlayerPreviewWebView
            val landing = Uri.parse(shadowOf(page.webView).lastLoadedUrl)
            assertEquals("ck-101", landing.getQueryParameter("ck"))
            assertEquals("1", landing.getQueryParameter("preview"))

            // A tap (no drag) reports the campaign; the close broadcast reports a close
            val now = SystemClock.uptimeMillis()
            val onTouch = shadowOf(window).onTouchListener
            // Down and up at the same point 50 ms apart, with no movement, count as a tap rather
            // than a drag.
            onTouch.onTouch(window, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            onTouch.onTouch(window, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
            // The close request travels by local broadcast; idle below delivers it before the
            // counts are checked.
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(IxmeRioPreviewService.ACTION_CLOSE))
            idle()
            assertEquals(listOf("ck-101"), touched)
            assertEquals(1, closed)

            // Destroying the service is expected to remove its overlay window.
            controller.destroy()
            idle()
            assertEquals(0, overlays().size)
        } finally {
            server.stop()
            // Parameters are static, so they are cleared even when an assertion fails.
            IxmeRio.clearParameters()
        }
    }
}
