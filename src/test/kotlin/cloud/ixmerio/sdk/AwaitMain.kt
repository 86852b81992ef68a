package cloud.ixmerio.sdk

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, its clock moving on (players' threads and delays wait on it), until [value]
 * gives something or the time is up: answers come over real HTTP from the stand-in.
 */
fun <T> awaitMain(timeoutMs: Long = 15000, value: () -> T?): T? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        value()?.let { return it }
        Thread.sleep(20)
    }
    return null
}
