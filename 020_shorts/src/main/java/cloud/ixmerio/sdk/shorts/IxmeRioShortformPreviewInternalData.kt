/*
 * Bundles what a shortform preview needs: the host activity, access key and optional shorts list
 * fixed at construction, plus mutable display settings that callers adjust after creating the
 * object. Size, margin and radius getters read private backing fields that hold a sentinel until
 * set, and return a default passed through toPx with the activity, so unset values are recomputed
 * on every read. Because this is a data class, equals, hashCode and copy cover only the three
 * constructor values, so the settings below are ignored by equality and are not carried over by
 * copy.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toPx
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * Based on this class, you can display preview, set size of preview and so on.
 *
 * @property activity Your preview will be shown on your activity.
 *
 * @property accessKey The issued access key is required.
 *
 * @property shortsList The shorts data used to make the preview list.
 *
 */
@Keep
data class IxmeRioShortformPreviewInternalData(
    private val activity: Activity,
    private val accessKey: String,
    private val shortsList: List<IxmeRioShortformData>?
) {

    fun getActivity(): Activity {
        return activity
    }

    fun getAccessKey(): String {
        return accessKey
    }

    fun getData(): List<IxmeRioShortformData>? {
        return shortsList
    }

    var handler: IxmeRioShortformHandler? = null
    var canTransition:Boolean = true
    /**
     * The JvmName annotations give Java callers getIsAutoClosed and setIsAutoClosed instead of the
     * default isAutoClosed and setAutoClosed names.
     */
    @get:JvmName("getIsAutoClosed")
    @set:JvmName("setIsAutoClosed")
    var isAutoClosed: Boolean = true
    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
    var canVibrated: Boolean = true
    var useCloseButton: Boolean = true
    var parentSrn: String? = null
    var referrer: String? = null
    var enabledSwipeOut: Boolean = true
    var isMuted: Boolean = true
    var isEnabledVolumeKey: Boolean = false
    var useCustomAction: Boolean = true
    var relatedData: IxmeRioShortformRelatedData? = null
    @get:JvmName("getIsNativeEventTrace")
    @set:JvmName("setIsNativeEventTrace")
    var isNativeEventTrace: Boolean = false

    /**
     * Zero marks the size as unset; the setter stores any value, since IntRange is only a lint
     * hint, so assigning 0 brings back the 180 default.
     */
    private var heightValue:Int = 0
    private var widthValue:Int = 0

    var height: Int
        set(@IntRange(from = 1) value) {
            heightValue = value
        }
        get() {
            if (heightValue == 0) {
                return 180.toPx(activity).toInt()
            }
            return heightValue
        }

    var width: Int
        set(@IntRange(from = 1) value) {
            widthValue = value
        }
        get() {
            if (widthValue == 0) {
                return 180.toPx(activity).toInt()
            }
            return widthValue
        }


    /**
     * A negative value marks unset, so 0 is kept as a real zero margin while -5 reads back as the
     * 16 default.
     */
    private var marginTopValue : Int = -1
    private var marginBottomValue: Int = -1
    private var marginLeftValue: Int = -1
    private var marginRightValue: Int = -1
    private var radiusValue: Float = -1f

    var marginTop: Int
        get() = if (marginTopValue < 0) 16.toPx(activity).toInt() else marginTopValue
        set(value) { marginTopValue = value }
    var marginBottom: Int
        get() = if (marginBottomValue < 0) 16.toPx(activity).toInt() else marginBottomValue
        set(value) { marginBottomValue = value }
    var marginLeft: Int
        get() = if (marginLeftValue < 0) 16.toPx(activity).toInt() else marginLeftValue
        set(value) { marginLeftValue = value }
    var marginRight: Int
        get() = if (marginRightValue < 0) 16.toPx(activity).toInt() else marginRightValue
        set(value) { marginRightValue = value }
    var radius: Float
        get() = if (radiusValue < 0) 10.toPx(activity) else radiusValue
        set(@FloatRange(from = 0.0) value) { radiusValue = value }
    var onClickListener: View.OnClickListener? = null
}
