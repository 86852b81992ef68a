/*
 * Holds the settings for one preview, picked by its campaign key: size, margins, corner radius,
 * screen position, playback flags and optional listeners. The size, margin and radius getters fill
 * in dp-based defaults when unset. They convert these through the context held in
 * IxmeRioCommon.atomicContext, so they return 0 (radius returns its raw value) until that context
 * exists. Both secondary constructors read IxmeRioCommon.accessKey, so it must be set before
 * either one is used.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toDp

@Keep
data class IxmeRioPreviewData (
    @Deprecated("To be deleted.")
    private val activity: Activity?,
    @Deprecated("To be deleted.")
    private val accessKey: String,
    val campaignKey: String
) {

    /**
     * Throws NullPointerException unless IxmeRioCommon.accessKey is set before this constructor
     * runs.
     */
    constructor (campaignKey: String): this(null, IxmeRioCommon.accessKey!!, campaignKey)

    /**
     * Passes the activity through to the deprecated primary parameters, which is why the
     * deprecation warning is suppressed.
     */
    @Suppress("deprecation")
    constructor (activity: Activity?, campaignKey: String): this(activity, IxmeRioCommon.accessKey!!, campaignKey)

    @Deprecated("To be deleted.")
    fun getActivity(): Activity? = activity

    var height: Int = 0
        set(@IntRange(from = 1) value) {
            field = value
        }
       get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field == 0) 180.toDp(context).toInt() else field
        }

    /**
     * Uses the same rule as height: 0 gives the 180 default through toDp, and any other value is
     * returned as stored.
     */
    var width: Int = 0
        set(@IntRange(from = 1) value) {
            field = value
        }

        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field == 0) 180.toDp(context).toInt() else field
        }

    /**
     * The margins use -1 for unset because 0 is a valid margin. Setting 0 returns 0, while any
     * negative value returns 16 through toDp.
     */
    var marginTop: Int = -1
        set(@IntRange(from = 0) value) {
            field = value
        }

        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    var marginBottom: Int = -1
        set(@IntRange(from = 0) value) {
            field = value
        }

        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    var marginLeft: Int = -1
        set(@IntRange(from = 0) value) {
            field = value
        }

        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }
    var marginRight: Int = -1
        set(@IntRange(from = 0) value) {
            field = value
        }

        get() {
            val context = IxmeRioCommon.atomicContext.get() ?: return 0
            return if(field < 0) 16.toDp(context).toInt() else field
        }

    var canTransition: Boolean = true
    var canVibrated: Boolean = true
    var useCloseButton: Boolean = false

    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT

    /**
     * Unlike the Int getters, this one stores the converted 10 default back into the field once a
     * context exists, so later reads skip the conversion. Without a context it returns the stored
     * -1f.
     */
    var radius: Float = -1f
        set(@FloatRange(from = 0.0) value) {
            field = value
        }

        get() {
            if (field < 0) {
                val context = IxmeRioCommon.atomicContext.get() ?: return field
                field = 10.toDp(context)
            }
            return field
        }

    var referrer: String? = null
    var enabledSwipeOut: Boolean = true
    var isMuted: Boolean = true
    var isEnabledVolumeKey: Boolean = false
    var resolutionType: IxmeRioPreviewResolutionType = IxmeRioPreviewResolutionType.PREVIEW
    var isPostCampaignImageVisible: Boolean = true

    var useCustomAction: Boolean = false

    /**
     * These listeners default to null, so each one is optional.
     */
    var onClickListener: View.OnClickListener? = null
    var onInitializeListener: IxmeRioPreview.OnInitializeListener? = null
    var onRenderedFirstFrameListener: IxmeRioPreview.OnRenderedFirstFrameListener? = null
    var onCloseListener: IxmeRioPreview.OnCloseListener? = null
    var onCampaignListener: IxmeRioPreview.OnCampaignListener? = null
    var onBrandListener: IxmeRioPreview.OnBrandListener? = null
}
