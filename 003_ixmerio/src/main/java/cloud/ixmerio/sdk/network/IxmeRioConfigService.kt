package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig

internal interface IxmeRioConfigService {
    /**
     * A null result is not cached by IxmeRioNetwork, so the next lookup retries.
     */
    suspend fun shortsConfig(accessKey: String): IxmeRioShortformConfig?
}
