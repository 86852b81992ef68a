/*
 * Packs SDK identifiers, UTM values, app details and uploader UI options into one JSON object and
 * adds it to a URI as a single query parameter.
 */
package cloud.ixmerio.sdk.editor.extension

import android.content.Context
import android.net.Uri

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderUiData

import org.json.JSONObject

/**
 * Shares its name with the platform method but takes a Context and UI data, and returns the same
 * builder so calls can be chained.
 */
internal fun Uri.Builder.appendQueryParameter(
    context: Context,
    uiOption: IxmeRioShortformUploaderUiData
): Uri.Builder {
    // If a getter returns a null object, JSONObject.put removes that key, so the payload simply
    // leaves it out.
    val param = JSONObject().apply {
        put("ak", IxmeRioCommon.getAccessKey())
        put("userJWT", IxmeRioCommon.getAuthToken())
        put("guestUid", IxmeRioCommon.getGuestUid())
        put("ceId", IxmeRioCommon.getCeId())
        put("gaId", IxmeRioCommon.getAdIdentifier())
        put("anonId", IxmeRioCommon.getAnonId())
        put("adIdentifier", IxmeRioCommon.getAdIdentifier())
        put("appVersion", context.getPackageInfo().versionName)
        put("sdkVersion", "1.7.1")
        put("utm_source", IxmeRioCommon.getUtmSource())
        put("utm_medium", IxmeRioCommon.getUtmMedium())
        put("utm_campaign", IxmeRioCommon.getUtmCampaign())
        put("utm_content", IxmeRioCommon.getUtmContent())
        put("uiRating", uiOption.rating)
        put("uiVideoChange", uiOption.videoChange)
        put("uiHashTag", uiOption.hashTag)
    }
    // Uri.Builder percent-encodes the JSON text, so the whole object travels as one encoded
    // payload value.
    this.appendQueryParameter("payload", param.toString())
    return this
}
