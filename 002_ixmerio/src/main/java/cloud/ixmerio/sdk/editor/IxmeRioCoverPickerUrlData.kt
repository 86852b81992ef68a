/*
 * Cover picker source given as a nullable URL string, the counterpart of the Uri form.
 */
package cloud.ixmerio.sdk.editor

import androidx.annotation.Keep

@Keep
data class IxmeRioCoverPickerUrlData internal constructor(
    @JvmField var url: String?
): IxmeRioCoverPickerBaseData()
