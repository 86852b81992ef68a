package cloud.ixmerio.sdk

import android.graphics.BlurMaskFilter

import cloud.ixmerio.sdk.common.IxmeRioPreviewCloseButtonPositionConfig
import cloud.ixmerio.sdk.common.extension.toColorIntOrNull
import cloud.ixmerio.sdk.extension.getFloatOrDefault
import cloud.ixmerio.sdk.extension.getNullableFloat
import cloud.ixmerio.sdk.extension.getNullableString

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

        setCloseButtonConfig(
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
