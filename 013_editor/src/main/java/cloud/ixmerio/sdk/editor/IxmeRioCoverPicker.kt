/*
 * Opens the cover picker screen (IxmeRioCoverPickerActivity) for a local video or a remote one.
 * Its settings, customisation and handler sit in static companion fields that the screen reads.
 */
package cloud.ixmerio.sdk.editor

import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import cloud.ixmerio.sdk.editor.cover.IxmeRioCoverPickerActivity

@Keep
class IxmeRioCoverPicker(
    private val activity: ComponentActivity
) {
    companion object {
        @JvmField
        var data: IxmeRioCoverPickerData = IxmeRioCoverPickerData()

        @JvmField
        var customizeData: IxmeRioCoverPickerCustomizeData = IxmeRioCoverPickerCustomizeData()

        @JvmField
        var handler: IxmeRioCoverPickerHandler = IxmeRioCoverPickerHandler()

        /**
         * Closes the cover picker screen without needing a picker instance.
         */
        fun close() {
            IxmeRioCoverPickerActivity.finish()
        }
    }

    fun setData(data: IxmeRioCoverPickerData): IxmeRioCoverPicker {
        IxmeRioCoverPicker.data = data
        return this
    }

    fun setCustomizeData(data: IxmeRioCoverPickerCustomizeData): IxmeRioCoverPicker {
        customizeData = data
        return this
    }

    fun setHandler(handler: IxmeRioCoverPickerHandler): IxmeRioCoverPicker {
        IxmeRioCoverPicker.handler = handler
        return this
    }

    /**
     * Opens the picker on a local video (its uri) or a remote one (its url); null opens nothing.
     */
    fun start(data: IxmeRioCoverPickerBaseData) {
        when (data) {
            is IxmeRioCoverPickerLocalData -> data.uri?.let {
                activity.startActivity(IxmeRioCoverPickerActivity.intent(activity, it))
            }
            is IxmeRioCoverPickerUrlData -> data.url?.let {
                activity.startActivity(IxmeRioCoverPickerActivity.intent(activity, it))
            }
        }
    }
}
