package cloud.ixmerio.sdk.exoplayer

import android.content.Context
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

/**
 * Data sources that read through the SDK's shared disk cache ([SimpleCacheSingleton], at most
 * [maxCacheSize] bytes) and load what is missing from [upstreamFactory]. Loaded data is written to
 * the cache in files of at most [maxFileSize] bytes. A cache error makes the source read from
 * upstream instead.
 */
class CacheDataSourceFactory(
    private val context: Context,
    private val upstreamFactory: DataSource.Factory,
    private val maxCacheSize: Long,
    private val maxFileSize: Long
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        val simpleCache = SimpleCacheSingleton.getInstance(context, maxCacheSize).simpleCache
        return CacheDataSource(
            simpleCache,
            upstreamFactory.createDataSource(),
            FileDataSource(),
            CacheDataSink(simpleCache, maxFileSize),
            CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
            null
        )
    }
}
