/*
 * Reads the preview corner from a response and converts it to the common
 * IxmeRioPreviewPositionConfig. Gson matches each constant by its @SerializedName string, and text
 * holds that same string.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig

import com.google.gson.annotations.SerializedName

@Keep
enum class IxmeRioShortformPreviewPositionConfig(val text:String) {
    @SerializedName("topLeft") TOP_LEFT("topLeft"),
    @SerializedName("topRight") TOP_RIGHT("topRight"),
    @SerializedName("bottomLeft") BOTTOM_LEFT("bottomLeft"),
    @SerializedName("bottomRight") BOTTOM_RIGHT("bottomRight"),
    ;

    /**
     * Maps one-to-one, so "bottomLeft" gives BOTTOM_LEFT; the when has no else branch, so an
     * unmapped constant fails to compile.
     */
    fun getConfig(): IxmeRioPreviewPositionConfig {
        return when (this) {
            TOP_LEFT -> IxmeRioPreviewPositionConfig.TOP_LEFT
            TOP_RIGHT -> IxmeRioPreviewPositionConfig.TOP_RIGHT
            BOTTOM_LEFT -> IxmeRioPreviewPositionConfig.BOTTOM_LEFT
            BOTTOM_RIGHT -> IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
        }
    }
}
