/*
 * Keeps an ExoPlayer cache under a byte limit by tracking its spans in a set ordered by last-touch
 * time and removing the oldest first. The cache reports span additions, removals and touches, and
 * these callbacks keep a running size and the set in step. Eviction runs on the calling cache thread.
 */
package cloud.ixmerio.sdk.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheEvictor
import com.google.android.exoplayer2.upstream.cache.CacheSpan
import com.google.android.exoplayer2.util.Util
import java.util.TreeSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomLeastRecentlyUsedCacheEvictor(private val maxBytes: Long) : CacheEvictor {
    private var currentSize: Long = 0
    /**
     * Oldest-touched span first, so first() is the next one evicted; equal timestamps fall back to
     * the span's own ordering so that distinct spans are not dropped as duplicates.
     */
    private val leastRecentlyUsed = TreeSet(Comparator<CacheSpan> { lhs, rhs -> compare(lhs, rhs) })

    /**
     * Returning true makes the cache call onSpanTouched on reads, which is how recency gets
     * refreshed.
     */
    override fun requiresCacheSpanTouches(): Boolean {
        return true
    }

    override fun onCacheInitialized() {
    }

    override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
        run {
            // An unknown length gives no space to reserve, so nothing is done.
            if (length == C.LENGTH_UNSET.toLong()) return@run

            // For HLS keys, any cached resource under the key is dropped before the new file is
            // written.
            if (Util.inferContentType(Uri.parse(key)) == C.TYPE_HLS) {
                cache.removeResource(key)
            }
            evictCache(cache, length)
        }
    }

    override fun onSpanAdded(cache: Cache, span: CacheSpan) {
        leastRecentlyUsed.add(span)
        currentSize += span.length
        evictCache(cache, 0)
    }

    override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
        leastRecentlyUsed.remove(span)
        currentSize -= span.length
        CoroutineScope(Dispatchers.Default).launch {
            if (Util.inferContentType(Uri.parse(span.key)) == C.TYPE_HLS) {
                cache.removeSpan(span)
            }
        }
    }

    override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
        // Removing and re-adding places the span at its new timestamp in the set.
        onSpanRemoved(cache, oldSpan)
        onSpanAdded(cache, newSpan)
    }

    fun evictCache(cache: Cache, requiredSpace: Long) {
        run {
            // With max 100, current 90 and required 20, the oldest spans are removed until the
            // size is 80 or below; each removeSpan reports back through onSpanRemoved, which
            // shrinks currentSize and the set.
            while (currentSize + requiredSpace > maxBytes && leastRecentlyUsed.isNotEmpty()) {
                cache.removeSpan(leastRecentlyUsed.first())
            }
        }
    }

    companion object {
        private fun compare(span: CacheSpan, other: CacheSpan): Int {
            val lastTouchTimestampDelta = span.lastTouchTimestamp - other.lastTouchTimestamp
            return if (lastTouchTimestampDelta == 0L) {
                span.compareTo(other)
            } else {
                // Only the sign of the delta is used, so the result stays -1 or 1.
                if (span.lastTouchTimestamp < other.lastTouchTimestamp) -1 else 1
            }
        }
    }
}
