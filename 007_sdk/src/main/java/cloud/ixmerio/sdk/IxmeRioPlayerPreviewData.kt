/*
 * Holds the configuration for a preview player tied to one campaign key. While unset, the size,
 * margin and radius getters substitute dp-based defaults, reading the shared context from
 * IxmeRioCommon.atomicContext on each call. If no context is held, the size and margin getters
 * yield 0 and the radius getter yields its stored value. The other fields are plain options and
 * listener slots.
 */
package cloud.ixmerio.sdk

import android.view.View

import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toDp

@Keep
data class IxmeRioPlayerPreviewData(
    val campaignKey : String,
) {
    @setparam:IntRange(from = 1)
    var height = 0
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            // Zero means unset, so an unset size returns 180 converted by toDp for the current
            // context, and any set value is returned as stored.
            return if(field == 0) 180.toDp(context).toInt() else field
        }

    @setparam:IntRange(from = 1)
    var width = 0
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field == 0) 180.toDp(context).toInt() else field
        }

    @setparam:IntRange(from = 0)
    var marginTop = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            // Margins use -1 as unset so that an explicit 0 is kept, and any negative value yields
            // 16 converted by toDp.
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    @setparam:IntRange(from = 0)
    var marginBottom = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    @setparam:IntRange(from = 0)
    var marginLeft = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    @setparam:IntRange(from = 0)
    var marginRight = -1
        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    var canTransition = true
    var canVibrated = true
    var useCloseButton = false
    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT

    @setparam:FloatRange(from = 0.0)
    var radius = -1f
        get() {
            // Unlike the other getters, this one caches the converted default in the field, so
            // later reads skip the context; with no context it returns the unset -1.
            if(field < 0) field = 10.toDp(IxmeRioCommon.atomicContext.get() ?: return field)
            return field
        }

    var referrer: String? = null
    var enabledSwipeOut = true
    var isMuted = true
    var isEnabledVolumeKey = false
    var resolutionType = IxmeRioPreviewResolutionType.PREVIEW
    var isPostCampaignImageVisible = true

    var useCustomAction = false

    var onClickListener: View.OnClickListener? = null
    var onInitializeListener: IxmeRioPlayerPreview.OnInitializeListener? = null
    var onRenderedFirstFrameListener: IxmeRioPlayerPreview.OnRenderedFirstFrameListener? = null
    var onCloseListener: IxmeRioPlayerPreview.OnCloseListener? = null
    var onCampaignListener: IxmeRioPlayerPreview.OnCampaignListener? = null
    var onBrandListener: IxmeRioPlayerPreview.OnBrandListener? = null
}
