package cloud.ixmerio.sdk.streamer

import androidx.annotation.Keep

/**
 * Common base of the data a streamer is started with: its kind and the campaign key.
 */
@Keep
abstract class IxmeRioStreamerBaseTypeData(
    val type: IxmeRioStreamerBaseType,
    open val campaignKey: String?,
)
