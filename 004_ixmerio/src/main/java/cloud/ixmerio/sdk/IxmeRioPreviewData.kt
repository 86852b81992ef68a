package cloud.ixmerio.sdk

import android.app.Activity
import android.graphics.BlurMaskFilter
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioPreviewCloseButtonPositionConfig
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toColorIntOrNull
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.extension.getFloatOrDefault
import cloud.ixmerio.sdk.extension.getNullableFloat
import cloud.ixmerio.sdk.extension.getNullableString

/**
 * Configuration object required for creating a IxmeRioPreview.
 * Contains all the setup information needed to initialize Preview functionality.
 */
@Keep
data class IxmeRioPreviewData(
        @Deprecated(message = "To be deleted.")
        private val activity: Activity?,
        @Deprecated(message = "To be deleted.")
        private val accessKey: String,
        @Deprecated(message = "To be deleted.")
        val deprecatedCampaignKey: String,
) {
    /**
     * Throws a NullPointerException when IxmeRioCommon has no access key yet, while the
     * campaignKey-only constructor falls back to an empty string instead.
     */
    constructor(
            activity: Activity?,
            campaignKey: String,
    ) : this(activity, IxmeRioCommon.getAccessKey()!!, campaignKey) {
        validateCampaignKey(campaignKey)
    }

    constructor(
            campaignKey: String,
    ) : this(null, IxmeRioCommon.getAccessKey() ?: "", campaignKey) {
        validateCampaignKey(campaignKey)
    }

    /**
     * Null when built with the campaignKey-only constructor.
     */
    @Deprecated(message = "To be deleted.")
    fun getActivity(): Activity? = activity

    /**
     * Starts as a copy of deprecatedCampaignKey and is never written back. Data-class equals,
     * hashCode and copy use only the constructor properties, so a later assignment here does not
     * affect them.
     */
    var campaignKey: String = deprecatedCampaignKey
        get() {
            // Every read of an empty key reports the error again, but the key is still returned.
            validateCampaignKey(field)

            return field
        }
        set(value) {
            validateCampaignKey(value)
            field = value
        }

    init {
        validateCampaignKey(deprecatedCampaignKey)
    }

    /**
     * An empty key never throws. It is reported through IxmeRio.onError only when IxmeRioCommon
     * holds a context; otherwise nothing happens and the empty key is kept.
     */
    private fun validateCampaignKey(key: String) {
        if (key.isEmpty()) {
            IxmeRioCommon.atomicContext.get()?.let { context ->
                IxmeRio.onError(context, IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CAMPAIGN_KEY))
            }
        }
    }

    /**
     * Set the height of Preview (in pixels)
     * Default is 180dp
     */
    var height: Int = 0
        get() {
            // With no stored context this returns 0, even if a height was set explicitly. A stored
            // 0 means unset, which is why the setter requires at least 1.
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field == 0) {
                (180.toPx(context).toInt())
            } else {
                field
            }
        }
        set(@IntRange(1) value) {
            field = value
        }

    /**
     * Set the width of Preview (in pixels)
     * Default is a 9:16 ratio of 180dp
     */
    var width: Int = 0
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field == 0) {
                // The 180dp default height scaled by 9/16. At density 2: 360px × 9 / 16 = 202.5,
                // which rounds to 203. Math.round on a Double gives a Long, hence toInt.
                Math.round(180.toPx(context) * 9.0 / 16.0).toInt()
            } else {
                field
            }
        }
        set(@IntRange(1) value) {
            field = value
        }

    /**
     * Set the top margin of Preview (in pixels)
     * Default is 16dp
     */
    var marginTop: Int = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            // -1 marks unset, so an explicit 0 margin stays valid and is not replaced by the 16dp
            // default.
            return if (field < 0) {
                (16.toPx(context).toInt())
            } else {
                field
            }
        }
        set(@IntRange(0) value) {
            field = value
        }

    /**
     * Set the bottom margin of Preview (in pixels)
     * Default is 16dp
     */
    var marginBottom: Int = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field < 0) {
                (16.toPx(context).toInt())
            } else {
                field
            }
        }
        set(@IntRange(0) value) {
            field = value
        }

    /**
     * Set the left margin of Preview (in pixels)
     * Default is 16dp
     */
    var marginLeft: Int = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field < 0) {
                (16.toPx(context).toInt())
            } else {
                field
            }
        }
        set(@IntRange(0) value) {
            field = value
        }

    /**
     * Set the right margin of Preview (in pixels)
     * Default is 16dp
     */
    var marginRight: Int = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if (field < 0) {
                (16.toPx(context).toInt())
            } else {
                field
            }
        }
        set(@IntRange(0) value) {
            field = value
        }

    /**
     * Set whether Preview is hidden when entering a broadcast
     * Default is true
     */
    @JvmField
    var canTransition: Boolean = true

    /**
     * Set whether vibration occurs when long-pressing Preview
     * Default is true
     */
    @JvmField
    var canVibrated: Boolean = true

    /**
     * Set whether to use close button
     * Default is false
     */
    @JvmField
    var useCloseButton: Boolean = false

    /**
     * Set close button configuration when using closeButton (position, size, margin, image, etc.)
     */
    @JvmField
    var closeButtonConfig: CloseButtonConfig? = null

    /**
     * Set Preview position when using Preview
     * Default is IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
     */
    @JvmField
    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT

    /**
     * Set Preview's outer corner radius
     * Default is 10dp
     */
    var radius: Float = -1f
        get() {
            // The first read with a context stores the pixel value in the field, so later density
            // changes are not picked up. With no context the -1 sentinel is returned, unlike the
            // size and margin getters, which return 0.
            if (field < 0f) {
                val radius = 10
                val context = IxmeRioCommon.atomicContext.get() ?: return field
                field = radius.toPx(context)
            }
            return field
        }
        set(@FloatRange(0.0) value) {
            // Any non-negative value, including 0, skips the default.
            field = value
        }

    /**
     * Referrer information
     */
    @JvmField
    var referrer: String? = null

    /**
     * Whether Preview can be closed by swiping
     * Default is true
     */
    @JvmField
    var enabledSwipeOut: Boolean = true

    /**
     * Default mute state for Preview
     * Default is true (muted)
     */
    @JvmField
    var isMuted: Boolean = true

    /**
     * Whether Preview responds to volume key events in built-in layout
     * Default is false
     */
    @JvmField
    var isEnabledVolumeKey: Boolean = false

    /**
     * Set Preview video resolution
     * Default is IxmeRioPreviewResolutionType.PREVIEW
     */
    @JvmField
    var resolutionType: IxmeRioPreviewResolutionType = IxmeRioPreviewResolutionType.PREVIEW

    /**
     * Whether to display image after ended
     * Default is true
     */
    @JvmField
    var isPostCampaignImageVisible: Boolean = true

    /**
     * Use only the custom action logic implemented within OnClickListener
     * Default is false
     */
    @JvmField
    var useCustomAction: Boolean = false
    @JvmField
    var onClickListener: View.OnClickListener? = null

    /**
     * Use listeners to receive events when API data and stream URL are processed
     * @see IxmeRioPreview.OnInitializeListener
     */
    @JvmField
    var onInitializeListener: IxmeRioPreview.OnInitializeListener? = null

    /**
     * Use listeners to receive callbacks when the first frame is rendered
     * @see IxmeRioPreview.OnRenderedFirstFrameListener
     */
    @JvmField
    var onRenderedFirstFrameListener: IxmeRioPreview.OnRenderedFirstFrameListener? = null

    /**
     * Use listeners to receive events for actions that close Preview
     * @see IxmeRioPreview.OnCloseListener
     */
    @JvmField
    var onCloseListener: IxmeRioPreview.OnCloseListener? = null

    /**
     * Use listeners to receive callbacks for broadcast status
     * @see IxmeRioPreview.OnCampaignListener
     */
    @JvmField
    var onCampaignListener: IxmeRioPreview.OnCampaignListener? = null

    /**
     * Use listeners to receive callbacks for brand-related actions
     * @see IxmeRioPreview.OnBrandListener
     */
    @JvmField
    var onBrandListener: IxmeRioPreview.OnBrandListener? = null

    /**
     * Set Preview view's background color
     * Default is null
     */
    @ColorInt
    @JvmField
    var backgroundColor: Int? = null

    /**
     * Configuration object for close button settings (position, size, margin, image, etc.)
     */
    @Keep
    data class CloseButtonConfig(
            @JvmField
            val position: IxmeRioPreviewCloseButtonPositionConfig? = null,
            @JvmField
            val width: Float? = null,
            @JvmField
            val height: Float? = null,
            @JvmField
            val offsetX: Float? = null,
            @JvmField
            val offsetY: Float? = null,
            @JvmField
            val color: Int? = null,
            @JvmField
            val shadowOffsetX: Float? = null,
            @JvmField
            val shadowOffsetY: Float? = null,
            @JvmField
            val shadowBlur: Float? = null,
            @JvmField
            val shadowBlurStyle: BlurMaskFilter.Blur? = null,
            @JvmField
            val shadowColor: Int? = null,
            @JvmField
            val imageStr: String? = null
    )
}

/**
 * A null json leaves the current close-button config untouched. A malformed document, or a root
 * that is not an object, throws; the failure is only printed, so the config is also left
 * untouched.
 */
internal fun IxmeRioPreviewData.applyCloseButtonConfigFromJson(json: String?) {
    if (json == null) return

    kotlin.runCatching {
        val obj = com.google.gson.JsonParser.parseString(json).asJsonObject

        // Accepts either the exact constant name or its ordinal index. An unknown name, an
        // out-of-range index or any other JSON type falls back to TOP_RIGHT.
        val position = obj.get("position")
            ?.takeUnless { it.isJsonNull }
            ?.let { el ->
                kotlin.runCatching {
                    when {
                        el.isJsonPrimitive && el.asJsonPrimitive.isString ->
                            IxmeRioPreviewCloseButtonPositionConfig.valueOf(el.asString)

                        el.isJsonPrimitive && el.asJsonPrimitive.isNumber ->
                            IxmeRioPreviewCloseButtonPositionConfig.values().getOrNull(el.asInt)

                        else -> null
                    }
                }.getOrNull()
            }
            ?: IxmeRioPreviewCloseButtonPositionConfig.TOP_RIGHT

        // Width and height stay null when absent, unlike the offsets below, which default to 0.
        val width = obj.getNullableFloat("width")
        val height = obj.getNullableFloat("height")

        val offsetX = obj.getFloatOrDefault("offsetX", 0f)
        val offsetY = obj.getFloatOrDefault("offsetY", 0f)

        // Null when the key is missing or the string does not convert to a colour.
        val colorInt: Int? = obj.getNullableString("color")?.toColorIntOrNull()

        val shadowOffsetX = obj.getFloatOrDefault("shadowOffsetX", 0f)
        val shadowOffsetY = obj.getFloatOrDefault("shadowOffsetY", 0f)
        val shadowBlur = obj.getFloatOrDefault("shadowBlur", 0f)

        // Parsed like position (name, or index such as 1 -> SOLID), but with no fallback: anything
        // unrecognized leaves the style null.
        val shadowBlurStyle: BlurMaskFilter.Blur? =
            obj.get("shadowBlurStyle")
                ?.takeUnless { it.isJsonNull }
                ?.let { el ->
                    kotlin.runCatching {
                        when {
                            el.isJsonPrimitive && el.asJsonPrimitive.isString ->
                                BlurMaskFilter.Blur.valueOf(el.asString)

                            el.isJsonPrimitive && el.asJsonPrimitive.isNumber ->
                                BlurMaskFilter.Blur.values().getOrNull(el.asInt)

                            else -> null
                        }
                    }.getOrNull()
                }

        val shadowColor: Int? = obj.getNullableString("shadowColor")?.toColorIntOrNull()

        val imageStr: String? = obj.getNullableString("imageStr")

        closeButtonConfig = (
            IxmeRioPreviewData.CloseButtonConfig(
                position = position,
                width = width,
                height = height,
                offsetX = offsetX,
                offsetY = offsetY,
                color = colorInt,
                shadowOffsetX = shadowOffsetX,
                shadowOffsetY = shadowOffsetY,
                shadowBlur = shadowBlur,
                shadowBlurStyle = shadowBlurStyle,
                shadowColor = shadowColor,
                imageStr = imageStr
            )
        )
    }.onFailure { it.printStackTrace() }
}
