/*
 * Keeps process-wide host, shortform and streaming configurations, fetching them through the
 * config and streamer services with the access key from IxmeRioCommon. Host and shortform configs
 * are fetched on first use and then reused. Streaming config is fetched on every call, and the
 * latest result is stored for a plain getter. Every fetch first needs an access key and throws
 * NOT_INITIALIZED_ACCESS_KEY without one.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.network.response.IxmeRioHostConfig
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig
import cloud.ixmerio.sdk.network.response.IxmeRioStreamingConfig

class IxmeRioNetwork {

    companion object {

        @Volatile
        internal var hostConfig : IxmeRioHostConfig? = null

        @Volatile
        var shortsConfig : IxmeRioShortformConfig? = null

        @JvmStatic
        fun clearShortsConfig() {
            // The next getSafeShortsConfig call then fetches from the config service again.
            shortsConfig = null
        }


        @Throws(IxmeRioCommonError::class)
        suspend fun getSafeShortsConfig(): IxmeRioShortformConfig {
            // The key is checked before the cache, so this throws even when a config is already
            // cached.
            val accessKey = IxmeRioCommon.getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
            // The volatile field is read once into a local, so the null check and the return use
            // the same value.
            var config = shortsConfig
            if (config == null) {
                val configService = IxmeRioConfigServiceImpl()
                config = configService.shortsConfig(accessKey)
                shortsConfig = config
            }
            return config

        }

        /**
         * Streaming settings of the campaign last asked for with getSafeStreamingConfig.
         */
        @Volatile
        internal var streamingConfig : IxmeRioStreamingConfig? = null

        /**
         * Never fetches, and returns null until getSafeStreamingConfig has succeeded at least
         * once.
         */
        fun getStreamingConfig(): IxmeRioStreamingConfig? = streamingConfig

        /**
         * Fetches the campaign's streaming settings from the streamer API on every call and keeps
         * them for getStreamingConfig.
         */
        @Throws(IxmeRioCommonError::class)
        suspend fun getSafeStreamingConfig(campaignKey: String?): IxmeRioStreamingConfig {
            val accessKey = IxmeRioCommon.getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
            // campaignKey is passed on as given, including null.
            val config = IxmeRioNetworkStreamerServiceImpl().streamingConfig(accessKey, campaignKey)
            streamingConfig = config
            return config
        }

        @Throws(IxmeRioCommonError::class)
        internal suspend fun getSafeHostConfig(): IxmeRioHostConfig {
            // Same cache-or-fetch pattern as the shorts config, but nothing shown here resets
            // hostConfig once it is set.
            val accessKey = IxmeRioCommon.getAccessKey() ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
            var config = hostConfig
            if (config == null) {
                val configService = IxmeRioConfigServiceImpl()
                config = configService.host(accessKey)
                hostConfig = config
            }
            return config
        }
    }
}
