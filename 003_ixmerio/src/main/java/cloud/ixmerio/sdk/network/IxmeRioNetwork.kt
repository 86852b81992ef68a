/*
 * Keeps one shortform config in a volatile companion field. getSafeShortsConfig fetches it through
 * the config service only when the field is null. clearShortsConfig forces the next call to fetch
 * again.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig

internal class IxmeRioNetwork {
    companion object {

        @Volatile
        var shortsConfig: IxmeRioShortformConfig? = null

        @JvmStatic
        fun clearShortsConfig() {
            shortsConfig = null
        }

        suspend fun getSafeShortsConfig(): IxmeRioShortformConfig? {
            // The access key is checked before the cache, so this throws even when a config is
            // already cached.
            val accessKey = IxmeRioCommon.accessKey ?: throw IxmeRioCommonError("AccessKey is null")
            return shortsConfig.let { it ?: run {
                // A null result is stored as null, so the next call fetches again.
                IxmeRioConfigServiceImpl().shortsConfig(accessKey = accessKey).run {
                    shortsConfig = this
                    this
                }
            }
            }
        }
    }
}
