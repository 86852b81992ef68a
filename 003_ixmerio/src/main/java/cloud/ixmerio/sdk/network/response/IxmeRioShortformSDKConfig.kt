/*
 * Gson fills the nullable underscore-prefixed fields from JSON keys that have no underscore. The
 * public getters then supply fixed defaults whenever a key is missing or null. Callers should read
 * the getters, not the raw fields.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioShortformSDKConfig(
    val detailUrl: String?,
    @SerializedName("detailApiInitializeCount") val _detailApiInitializeCount: Int?,
    @SerializedName("detailApiPaginationCount") val _detailApiPaginationCount: Int?,
    @SerializedName("listApiInitializeCount") val _listApiInitializeCount: Int?,
    @SerializedName("listApiPaginationCount") val _listApiPaginationCount: Int?,
    @SerializedName("previewMargin") val _previewMargin: IxmeRioShortformPreviewSizeConfig?,
    @SerializedName("previewMaxSize") val _previewMaxSize: Int?,
    @SerializedName("previewPosition") val _previewPosition: IxmeRioShortformPreviewPositionConfig?,
    @SerializedName("enabledSwipeOut") val _enabledSwipeOut: Boolean?,
    @SerializedName("previewUseCloseButton") val _previewUseCloseButton: Boolean?,
    @SerializedName("mutedWhenStart") val _mutedWhenStart: Boolean?,
    @SerializedName("mixWithOthers") val _mixWithOthers: Boolean?,
) {
    /**
     * Each getter is computed on every read, and only null falls back to the default, so a JSON 0
     * or false is kept. For example, an absent detailApiInitializeCount gives 3.
     */
    val detailApiInitializeCount: Int
        get() = _detailApiInitializeCount ?: 3

    val detailApiPaginationCount: Int
        get() = _detailApiPaginationCount ?: 10

    val listApiInitializeCount: Int
        get() = _listApiInitializeCount ?: 10

    val listApiPaginationCount: Int
        get() = _listApiPaginationCount ?: 10

    /**
     * A missing previewMargin object gives 16 on every side.
     */
    val previewMarginTop: Int
        get() = _previewMargin?.top ?: 16

    val previewMarginBottom: Int
        get() = _previewMargin?.bottom ?: 16

    val previewMarginLeft: Int
        get() = _previewMargin?.left ?: 16

    val previewMarginRight: Int
        get() = _previewMargin?.right ?: 16

    val previewMaxSize: Int
        get() = _previewMaxSize ?: 180

    /**
     * Falls back to BOTTOM_RIGHT when the key is absent.
     */
    val previewPosition: IxmeRioShortformPreviewPositionConfig
        get() = _previewPosition ?: IxmeRioShortformPreviewPositionConfig.BOTTOM_RIGHT

    val previewUseCloseButton: Boolean
        get() = _previewUseCloseButton ?: true

    val enabledSwipeOut: Boolean
        get() = _enabledSwipeOut ?: true

    val mutedWhenStart: Boolean
        get() = _mutedWhenStart ?: false

    val mixWithOthers: Boolean
        get() = _mixWithOthers ?: true
}
