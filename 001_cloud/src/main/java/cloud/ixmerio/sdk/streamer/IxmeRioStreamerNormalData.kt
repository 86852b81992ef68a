/*
 * Streamer data of base type TYPE1 whose campaign key is optional and defaults to null.
 */
package cloud.ixmerio.sdk.streamer

import androidx.annotation.Keep

@Keep
data class IxmeRioStreamerNormalData(
    override val campaignKey: String? = null,
) : IxmeRioStreamerBaseTypeData(IxmeRioStreamerBaseType.TYPE1, campaignKey)
