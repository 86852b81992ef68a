/*
 * Holds one short with its cards and details, plus the raw JSON and payload, with helpers for the
 * empty check and the player type.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
data class IxmeRioShortformData(
    val shortsId: String?,
    val srn: String?,
    val activity: IxmeRioShortformActivity?,
    val cards: List<IxmeRioShortformCardData>?,
    val shortsDetail: IxmeRioShortformDetailData?,
    private val shortsType: String?,
    val json: JSONObject? = null,
    val payload: Map<String, Any>? = null
) {
    /**
     * The match ignores case, and a null type counts as not empty.
     */
    val isEmpty: Boolean
        get() = shortsType?.lowercase() == "empty"

    /**
     * Taken from the first card only; null when there are no cards.
     */
    fun getPlayerType() = cards?.firstOrNull()?.playerType
}
