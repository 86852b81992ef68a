/*
 * Cover picker source given as a nullable Android Uri, one IxmeRioCoverPickerBaseData subtype.
 */
package cloud.ixmerio.sdk.editor

import android.net.Uri
import androidx.annotation.Keep

@Keep
data class IxmeRioCoverPickerLocalData internal constructor(
    @JvmField var uri: Uri?
): IxmeRioCoverPickerBaseData()
