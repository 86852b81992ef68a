package cloud.ixmerio.sdk.shorts

import android.os.Parcelable

import androidx.annotation.Keep

import kotlin.jvm.JvmField

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * A data class representing a list of shopping short-form video IDs and related information.
 *
 * @param ids The list of [IxmeRioShortformIdData] objects representing the short-form video IDs.
 * @param currentId The ID of the currently selected short-form video.
 * @param isMuted A boolean indicating whether the player is currently muted (true) or unmuted (false).
 * @param referrer The referrer.
 */
@Parcelize
@Keep
data class IxmeRioShortformIdsData(
    @JvmField var ids: List<IxmeRioShortformIdData>? = null,
    @JvmField var currentId: String? = null,
    @JvmField var isMuted: Boolean? = null,
    @JvmField var referrer: String? = null
) : Parcelable {

    /**
     * The handler is not parceled, so it is null after the object is restored from a Parcel.
     */
    @IgnoredOnParcel
    var handler: IxmeRioShortformHandler? = null

    /**
     * These setters only assign; null is accepted and clears the field.
     */
    fun setIds(ids: List<IxmeRioShortformIdData>?) {
        this.ids = ids
    }

    fun setCurrentId(currentId: String?) {
        this.currentId = currentId
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }
}
