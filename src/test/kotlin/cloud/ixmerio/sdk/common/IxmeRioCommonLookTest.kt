/*
 * Tests of IxmeRioCommon's process-wide look settings and its video cache helpers, run on a
 * ComponentActivity. A host typeface must appear on the title, content and both buttons of
 * IxmeRioCommonDialog, and a later change must show after the dialog is shown again. Customised
 * dialog colours and sizes must already be applied when the dialog is built.
 * getCacheDirectoryBytes must count files in subfolders, and deleteCacheFiles must remove the
 * folder itself. tearDown puts the typeface and customisation back to their defaults because both
 * are static.
 */
package cloud.ixmerio.sdk.common

import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.common.view.IxmeRioCommonDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host's typeface and dialog look; the SDK's video cache, measured and cleared. */
@RunWith(RobolectricTestRunner::class)
class IxmeRioCommonLookTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After
    fun tearDown() {
        IxmeRioCommon.setTextTypeface(null)
        IxmeRioCommon.setCustomize(IxmeRioCommonCustomizeData())
    }

    @Test
    fun theHostTypefaceReachesTheSdkDialogAlsoWhenChangedLater() {
        IxmeRioCommon.setTextTypeface(Typeface.MONOSPACE)
        // The typeface is set before the dialog is built, and the check runs once the looper has
        // been drained after show.
        val dialog = IxmeRioCommonDialog(activity).apply { show() }
        shadowOf(Looper.getMainLooper()).idle()
        listOf(dialog.titleView, dialog.contentView, dialog.cancelButton, dialog.confirmButton)
            .forEach { assertSame(Typeface.MONOSPACE, it.typeface) }

        // Changed while the dialog exists. After dismiss and show, the title must use the new
        // face, so the typeface is read again when the dialog shows.
        IxmeRioCommon.setTextTypeface(Typeface.SERIF)
        dialog.dismiss()
        dialog.show()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Typeface.SERIF, dialog.titleView.typeface)
    }

    @Test
    fun theSdkDialogsTakeTheHostsCustomisedLook() {
        IxmeRioCommon.setCustomize(IxmeRioCommonCustomizeData().apply {
            dialogData.confirmButtonTextColor = Color.RED
            dialogData.titleTextSize = 30f
        })

        val dialog = IxmeRioCommonDialog(activity)

        assertEquals(Color.RED, dialog.confirmButton.currentTextColor)
        // titleTextSize is scaled by the screen density. On a screen of density 2, 30 would become
        // 60 px.
        assertEquals(30f * activity.resources.displayMetrics.density, dialog.titleView.textSize)
    }

    @Test
    fun theVideoCacheIsMeasuredAndCleared() {
        val cache = IxmeRioCommon.getCacheDirectory(activity)
        File(cache, "segment-1").writeBytes(ByteArray(1000))
        File(cache, "chunks").apply { mkdir() }.resolve("segment-2").writeBytes(ByteArray(500))

        // 1000 bytes at the top level plus 500 in the chunks subfolder give 1500, so the count
        // goes into subfolders.
        assertEquals(1500L, IxmeRioCommon.getCacheDirectoryBytes(activity))
        IxmeRioCommon.deleteCacheFiles(cache)
        // deleteCacheFiles removes the directory itself, not only its contents.
        assertFalse(cache.exists())
        // With the folder gone, the size reads 0 rather than failing.
        assertEquals(0L, IxmeRioCommon.getCacheDirectoryBytes(activity))
    }
}
