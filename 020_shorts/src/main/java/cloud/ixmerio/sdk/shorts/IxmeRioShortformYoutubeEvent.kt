/*
 * Lists the YouTube player event types the SDK exchanges. Gson serializes each one under a name
 * equal to its constant, with ON_ entries for player notifications and GET_ entries for queried
 * player values.
 */
package cloud.ixmerio.sdk.shorts

import com.google.gson.annotations.SerializedName

enum class IxmeRioShortformYoutubeEvent{
    @SerializedName("SDK_YTP_ON_PLAYER_READY") SDK_YTP_ON_PLAYER_READY,
    @SerializedName("SDK_YTP_ON_PLAYER_STATE_CHANGE") SDK_YTP_ON_PLAYER_STATE_CHANGE,
    @SerializedName("SDK_YTP_ON_ERROR") SDK_YTP_ON_ERROR,
    @SerializedName("SDK_YTP_GET_IS_MUTED") SDK_YTP_GET_IS_MUTED,
    @SerializedName("SDK_YTP_GET_PLAYER_STATE") SDK_YTP_GET_PLAYER_STATE,
    @SerializedName("SDK_YTP_GET_CURRENT_TIME") SDK_YTP_GET_CURRENT_TIME,
    @SerializedName("SDK_YTP_GET_DURATION") SDK_YTP_GET_DURATION,
}
