/*
 * Groups customization settings; here only dialog styling, defaulting to the built-in style.
 */
package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

@Keep
data class IxmeRioCommonCustomizeData (
    @JvmField var dialogData : IxmeRioCommonCustomizeDialogData = IxmeRioCommonCustomizeDialogData()
)
