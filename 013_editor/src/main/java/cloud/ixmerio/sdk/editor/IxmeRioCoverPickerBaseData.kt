package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

/**
 * What the cover picker starts from: a local video (IxmeRioCoverPickerLocalData) or a remote one
 * (IxmeRioCoverPickerUrlData).
 */
@Keep
abstract class IxmeRioCoverPickerBaseData
