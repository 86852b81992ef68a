package cloud.ixmerio.sdk.streamer

import androidx.annotation.Keep

/**
 * Kind of streamer data: TYPE1 for direct streaming (IxmeRioStreamerNormalData), TYPE2 for
 * streaming a given campaign (IxmeRioStreamerData).
 */
@Keep
enum class IxmeRioStreamerBaseType {
    TYPE1,
    TYPE2,
}
