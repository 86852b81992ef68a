/*
 * Holds settings for a preview window: the activity and keys fixed at construction, plus mutable
 * size, margins, behaviour flags, position, referrer and click listener. Unset size and margins
 * are stored as markers (0 for size, a negative value for margins). The getters turn these markers
 * into defaults converted with toDp, so each read depends on the activity passed in.
 */
package cloud.ixmerio.sdk

import android.app.Activity
import android.view.View
import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toDp

@Keep
data class IxmeRioPreviewData(
    private val activity: Activity,
    private val accessKey: String,
    private val campaignKey: String
) {
    fun getActivity(): Activity = activity

    fun getAccessKey(): String = accessKey

    fun getCampaignKey(): String = campaignKey

    var height: Int = 0
        set(@IntRange(from = 1) value) {
            field = value
        }
        get() {
            // 0 is the unset marker, so a read returns 180 converted by toDp for this activity
            // until a positive value is set.
            return if (field == 0) 180.toDp(activity).toInt() else field
        }

    var width: Int = 0
        set(@IntRange(from = 1) value) {
            field = value
        }
        get() {
            return if (field == 0) 180.toDp(activity).toInt() else field
        }

    var marginTop: Int = -1
        get() {
            // Any negative value, not only the initial -1, falls back to 16 converted by toDp,
            // while 0 stays a real zero margin.
            return if (field < 0) 16.toDp(activity).toInt() else field
        }

    var marginBottom: Int = -1
        get() {
            return if (field < 0) 16.toDp(activity).toInt() else field
        }

    var marginLeft: Int = -1
        get() {
            return if (field < 0) 16.toDp(activity).toInt() else field
        }

    var marginRight: Int = -1
        get() {
            return if (field < 0) 16.toDp(activity).toInt() else field
        }

    var canTransition: Boolean = true

    var canVibrated: Boolean = true

    var useCloseButton: Boolean = false

    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT

    var referrer:String? = null

    var enabledSwipeOut : Boolean = true

    var onClickListener: View.OnClickListener? = null

}
