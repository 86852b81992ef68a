/*
 * Describes SDK settings that Gson fills from JSON. Each setting is stored as a private nullable
 * raw field whose JSON key is fixed by @SerializedName, and is read through a public non-null
 * getter. That getter substitutes a fixed default whenever the key is missing or null. Callers can
 * therefore read any setting without null checks, and a partial server payload still yields a
 * complete configuration. Margins arrive as one nested object but are exposed as four separate
 * sides.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IxmeRioShortformSDKConfig (
    val detailUrl : String?,
    val ugcUrl : String?,
    val youtubeUrl : String?,
    @SerializedName("detailApiInitializeCount")
    private val _detailApiInitializeCount: Int?,
    @SerializedName("detailApiPaginationCount")
    private val _detailApiPaginationCount: Int?,
    @SerializedName("listApiInitializeCount")
    private val _listApiInitializeCount: Int?,
    @SerializedName("listApiPaginationCount")
    private val _listApiPaginationCount: Int?,
    @SerializedName("previewMargin")
    private val _previewMargin: IxmeRioShortformPreviewSizeConfig?,
    @SerializedName("previewMaxSize")
    private val _previewMaxSize: Int?,
    @SerializedName("previewRadius")
    private val _previewRadius: Int?,
    @SerializedName("previewPosition")
    private val _previewPosition: IxmeRioShortformPreviewPositionConfig?,
    @SerializedName("enabledSwipeOut")
    private val _enabledSwipeOut : Boolean?,
    @SerializedName("previewUseCloseButton")
    private val _previewUseCloseButton : Boolean?,
    @SerializedName("previewDetailCollectionListAll")
    private val _previewDetailCollectionListAll : Boolean?,
    @SerializedName("mixWithOthers")
    private val _mixWithOthers: Boolean?,
    @SerializedName("isCached")
    private val _isCached: Boolean?,
    @SerializedName("previewIsMuted")
    private val _previewIsMuted: Boolean?,
    // the old full-type feed's start mute (003 IxmeRioShortformSDKConfig)
    @SerializedName("mutedWhenStart") val _mutedWhenStart: Boolean? = null,
) {
    /**
     * Every getter below recomputes its value on each read from the raw field, and nothing is
     * cached. For example, a payload without detailApiInitializeCount yields 3, while one with 5
     * yields 5.
     */
    val detailApiInitializeCount: Int
        get() = this._detailApiInitializeCount ?: 3
    val detailApiPaginationCount: Int
        get() = this._detailApiPaginationCount ?: 10
    val listApiInitializeCount: Int
        get() = this._listApiInitializeCount ?: 10
    val listApiPaginationCount: Int
        get() = this._listApiPaginationCount ?: 10
    /**
     * When the whole previewMargin object is absent, all four sides fall back to 16, and each side
     * is read independently.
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
        get() = this._previewMaxSize ?: 180
    val previewRadius: Int
        get() = this._previewRadius ?: 10
    val previewPosition: IxmeRioShortformPreviewPositionConfig
        get() = this._previewPosition ?: IxmeRioShortformPreviewPositionConfig.BOTTOM_RIGHT
    val previewUseCloseButton: Boolean
        get() = this._previewUseCloseButton ?: true

    /**
     * Unlike most flags in this class, this one defaults to false when absent.
     */
    val previewDetailCollectionListAll: Boolean
        get() = this._previewDetailCollectionListAll ?: false

    val enabledSwipeOut: Boolean
        get() = this._enabledSwipeOut ?: true
    /**
     * mixWithOthers, isCached and previewIsMuted all default to true when the key is missing.
     */
    val mixWithOthers : Boolean
        get() = this._mixWithOthers ?: true
    val isCached : Boolean
        get() = this._isCached ?: true
    val previewIsMuted : Boolean
        get() = this._previewIsMuted ?: true
    // the old full-type feed's start mute (003)
    val mutedWhenStart: Boolean
        get() = _mutedWhenStart ?: false
}
