/*
 * Holds an error reply as a Parcelable value.
 */
package cloud.ixmerio.sdk.network.response

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Gson fills code from the key "_s" and message, which may be null, from "_e".
 */
@Parcelize
@Keep
data class IxmeRioErrorResponse (
    @SerializedName("_s") val code : Int,
    @SerializedName("_e") val message : String?
): Parcelable
