/*
 * Builds one shared SimpleCache on the SDK's cache directory. The custom evictor bounds its size,
 * and a standalone database stores its index.
 */
package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import cloud.ixmerio.sdk.common.IxmeRioCommon
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.SimpleCache

class SimpleCacheSingleton(context: Context, maxBytes: Long) {

    private val customEvictor = CustomLeastRecentlyUsedCacheEvictor(maxBytes)

    val simpleCache = SimpleCache(
        IxmeRioCommon.getCacheDirectory(context),
        customEvictor,
        StandaloneDatabaseProvider(context)
    )

    companion object {
        private var instance: SimpleCacheSingleton? = null

        @Synchronized
        fun getInstance(context: Context, maxBytes: Long): SimpleCacheSingleton {
            // Only the first call's context and maxBytes take effect; later calls return the
            // existing instance whatever they pass.
            return instance ?: synchronized(SimpleCacheSingleton::class.java) {
                instance ?: SimpleCacheSingleton(context, maxBytes).also { instance = it }
            }
        }
    }
}
