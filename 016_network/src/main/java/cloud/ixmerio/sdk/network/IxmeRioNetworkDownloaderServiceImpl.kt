/*
 * Downloads a URL with a GET request after adding any UTM values configured in IxmeRioCommon. When
 * no target file is given, it saves into the SDK cache directory. The transfer and its nullable
 * result come from IxmeRioNetworkModule.downloadResult. A context must already be stored in
 * IxmeRioCommon.atomicContext.
 */
package cloud.ixmerio.sdk.network

import android.content.Context
import android.net.Uri
import cloud.ixmerio.sdk.common.IxmeRioCommon
import java.io.File
import okhttp3.Request

class IxmeRioNetworkDownloaderServiceImpl : IxmeRioNetworkDownloaderService {

    override suspend fun download(path: String, savedFile: File?): File? {
        // Append the configured UTM parameters to the download URL
        val url = Uri.parse(path).buildUpon().apply {
            if (!IxmeRioCommon.getUtmSource().isNullOrEmpty()) {
                appendQueryParameter("utm_source", IxmeRioCommon.getUtmSource().toString())
            }
            if (!IxmeRioCommon.getUtmMedium().isNullOrEmpty()) {
                appendQueryParameter("utm_medium", IxmeRioCommon.getUtmMedium().toString())
            }
            if (!IxmeRioCommon.getUtmCampaign().isNullOrEmpty()) {
                appendQueryParameter("utm_campaign", IxmeRioCommon.getUtmCampaign().toString())
            }
            if (!IxmeRioCommon.getUtmContent().isNullOrEmpty()) {
                appendQueryParameter("utm_content", IxmeRioCommon.getUtmContent().toString())
            }
        }.build().toString()
        val request = Request.Builder()
            .url(url)
            .method("GET", null)
            .build()
        // Throws if no context has been stored in IxmeRioCommon.
        val context: Context = IxmeRioCommon.atomicContext.get()!!
        val cacheDirectory = IxmeRioCommon.getCacheDirectory(context)
        // Without a target file, save into the cache directory under the URL's last path segment
        val target = savedFile ?: File(
            cacheDirectory.absolutePath,
            Uri.parse(path).lastPathSegment ?: System.currentTimeMillis().toString()
        )
        return IxmeRioNetworkModule.downloadResult(request, target)
    }

}
