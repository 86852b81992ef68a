/*
 * Holds the settings for one shortform preview: host activity, access key, optional shorts list,
 * size, margins, position, behaviour flags and click listener. The size and margin getters turn
 * unset values into defaults through toDp with the stored activity on every read.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.view.View
import androidx.annotation.IntRange
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.toDp
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

@Keep
data class IxmeRioShortformPreviewData(
    private val activity: Activity,
    private val accessKey: String,
    private val shortsList:List<IxmeRioShortformData>?
) {

    fun getActivity() : Activity {
        return activity
    }

    fun getAccessKey() : String {
        return accessKey
    }

    // Unset size (0) falls back to 180dp
    var height: Int = 0
        get() { return if (field == 0) toDp(180,activity).toInt() else field }
        set(@IntRange(from = 1) value) { field = value }

    /**
     * Same rule as height; the IntRange hint does not stop 0, which restores the default.
     */
    var width: Int = 0
        get() { return if (field == 0) toDp(180,activity).toInt() else field }
        set(@IntRange(from = 1) value) { field = value }

    // Negative margins fall back to 16dp
    var marginTop : Int = -1
        get() { return if (field < 0) toDp(16,activity).toInt() else field }

    /**
     * For every margin, any value below zero, including the initial -1, restores the 16dp default;
     * zero is kept.
     */
    var marginBottom : Int = -1
        get() { return if (field < 0) toDp(16,activity).toInt() else field }

    var marginLeft : Int = -1
        get() { return if (field < 0) toDp(16,activity).toInt() else field }

    var marginRight : Int = -1
        get() { return if (field < 0) toDp(16,activity).toInt() else field }

    var canTransition: Boolean = true
    /**
     * Keeps Java accessors named getIsAutoClosed and setIsAutoClosed instead of Kotlin's
     * isAutoClosed and setAutoClosed.
     */
    @get:JvmName("getIsAutoClosed")
    @set:JvmName("setIsAutoClosed")
    var isAutoClosed: Boolean = true
    var canVibrated: Boolean = true
    var useCloseButton: Boolean = false
    var position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT
    var referrer: String? = null
    var enabledSwipeOut: Boolean = true

    var onClickListener: View.OnClickListener? = null

    /**
     * Returns the constructor's list as is, possibly null.
     */
    fun getData() : List<IxmeRioShortformData> ?{
        return shortsList
    }
}
