/*
 * Puts an IxmeRioLogViewer on a bare ComponentActivity and reads what its list shows: fixed logs,
 * logs added after show, the Web box narrowing them, and the close button emptying the list and
 * calling the listener. Fixed logs sit on the companion, so tearDown clears them for later tests.
 */
package cloud.ixmerio.logger

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The on-screen log viewer on a screen, with its type filter and close button. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioLogViewerTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After
    fun tearDown() = IxmeRioLogViewer.clearFixedLogs()

    /** The listed messages, once the list's diffing (on a background thread) has come back. */
    private fun IxmeRioLogViewer.shown(): List<String?> {
        // Ten 30 ms sleeps, each followed by draining the main looper, give the background diff
        // time to post its result.
        repeat(10) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // currentList is the list the adapter last committed.
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as IxmeRioLogAdapter
        return adapter.currentList.map { it.message }
    }

    @Test
    fun theViewerListsFixedAndAddedLogsFiltersThemByTypeAndClears() {
        IxmeRioLogViewer.addFixedLog("SDK Version = 1.8.2")
        var closed = false
        val viewer = IxmeRioLogViewer(activity).apply {
            setListener(object : IxmeRioLogViewer.Listener {
                override fun onClose() { closed = true }
            })
        }
        activity.setContentView(viewer)

        viewer.show()
        viewer.addLog(IxmeRioLogType.WEB, "SET_LIVE_STREAM_URL")
        viewer.addLog(IxmeRioLogType.CALLBACK, "onChangeCampaignStatus")
        // No type ticked: every log shows.
        assertEquals(listOf("SDK Version = 1.8.2", "SET_LIVE_STREAM_URL", "onChangeCampaignStatus"), viewer.shown())

        // Only WEB logs remain; the fixed log drops out too.
        viewer.findViewById<CheckBox>(R.id.ckWeb).isChecked = true
        assertEquals(listOf("SET_LIVE_STREAM_URL"), viewer.shown())

        // Closing empties the list and calls onClose.
        viewer.findViewById<Button>(R.id.btClose).performClick()
        assertEquals(emptyList<String?>(), viewer.shown())
        assertTrue(closed)
    }
}
