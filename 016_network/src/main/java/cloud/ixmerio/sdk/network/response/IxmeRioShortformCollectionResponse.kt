/*
 * Holds one page of a shortform collection: the cursor and hasMore flag for paging, plus raw short
 * items that become typed data only when read.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

@Keep
data class IxmeRioShortformCollectionResponse(
    val srn: String?,
    val cursor: String?,
    val hasMore: Boolean,
    val reference: String?,
    @SerializedName("shortsList")
    private val _shortsList: List<Map<String, Any>>?,
    val title: String?
) {
    // Items that fail to parse are skipped; each parsed item keeps its raw JSON.
    val shortsList: List<IxmeRioShortformData>?
        get() {
            // This is recomputed on every access, and a null raw list gives null; each map is
            // turned into JSON text before Gson parses it.
            return _shortsList?.mapNotNull { map ->
                try {
                    GsonBuilder().serializeNulls().create().fromJson<IxmeRioShortformData?>(
                        JSONObject(map).toString(),
                        object : TypeToken<IxmeRioShortformData>() {}.type
                    )
                } catch (e: Exception) {
                    // A null result from Gson is dropped by mapNotNull as well.
                    null
                }?.copy(
                    json = JSONObject(map)
                )
            }
        }
}
