/*
 * Internal snapshot of a campaign's chat input settings, replay flag, aspect ratio, and its raw
 * info and config maps.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

@Keep
internal data class IxmeRioPlayerCampaignInternal(
    val chatInputPlaceholderText : String?,
    val chatInputSendText : String?,
    val chatInputMaxLength : Int?,
    val campaignInfo : Map<String,Any>?,
    val isReplay : Boolean,
    val videoAspectRatio : String?,
    val configJson : Map<String,Any>?,
)
