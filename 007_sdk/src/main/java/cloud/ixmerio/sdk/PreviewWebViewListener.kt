/*
 * Turns callbacks from the preview web view into actions on IxmeRioPlayerPreview. Poster image,
 * live stream URL, aspect ratio and campaign data update the preview's views and config or go to
 * its listeners. Playback queries and commands are handed to the preview. The loading,
 * page-finished, video-initialized, configuration and error callbacks only log. Closing releases
 * the preview and schedules a new start.
 */
package cloud.ixmerio.sdk

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.extension.appendQueryParameters
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PreviewWebViewListener(
    private val preview: IxmeRioPlayerPreview,
    private val webView: IxmeRioPlayerPreviewWebView,
) : IxmeRioPlayerPreviewWebView.Listener() {

    override fun onWebViewLoadingProgressChanged(progress: Int) {
        debugIxmeRioLog("loading=$progress%")
    }

    override fun onWebViewPageFinished() {
        debugIxmeRioLog("Preview landing finished")
    }

    override fun videoInitialized() {
        debugIxmeRioLog("Preview VideoInitialized")
    }

    override fun onPosterImage(url: String?) {
        debugIxmeRioLog("posterImage url = $url")
        // A null or empty URL leaves the background untouched; otherwise the top dim is shown only
        // when the close button can be used.
        if (url.isNullOrEmpty()) return
        preview.backgroundWebView?.setImage(url)
        if (preview.canUseCloseButton) {
            preview.backgroundTopDim.visibility = View.VISIBLE
        } else {
            preview.backgroundTopDim.visibility = View.GONE
        }
    }

    override fun setLiveStreamUrl(url: String?) {
        debugIxmeRioLog("liveStreamUrl = $url")
        if (url != null) {
            // The raw URL is stored, not the one with the query parameters, so a repeated URL is
            // ignored and playback doesn't restart.
            if (preview.previewStreamUrl == url) return
            // If appending the player header parameters yields null, nothing changes, including
            // the stored URL.
            val streamUrl = url.appendQueryParameters(IxmeRioCommonNetwork.playerHeader) ?: return
            preview.playerView.prepareVideo(streamUrl)
            preview.previewStreamUrl = url
            preview.playerView.playVideo()
            preview.playerView.visibility = View.VISIBLE
        } else {
            // Clearing the stored URL means the next non-null URL is prepared even if it matches
            // the previous one.
            preview.previewStreamUrl = null
            preview.playerView.stopVideo()
            preview.playerView.visibility = View.GONE
        }
    }

    override fun isPlaying(): Boolean {
        return preview.isPlaying()
    }

    override fun isMuted(): Boolean {
        return preview.isMuted()
    }

    override fun playVideoByWeb() {
        preview.play()
    }

    override fun play() {
        preview.play()
    }

    override fun pause() {
        preview.pause()
    }

    override fun close() {
        preview.release()
        // Cancelling the earlier job first leaves at most one pending restart. If the web view's
        // context is not a LifecycleOwner, refreshJob becomes null and no restart is scheduled.
        // Otherwise the delayed start is cancelled along with that lifecycle's scope.
        preview.refreshJob?.cancel()
        preview.refreshJob = (webView.context as? LifecycleOwner)?.lifecycleScope?.launch {
            delay(30000L)
            preview.start()
        }
    }

    override fun onCampaign(campaign: IxmeRioPlayerCampaign?) {
        // Null campaign and brand values are dropped, not forwarded.
        campaign?.let { preview.onCampaignListener?.invoke(it) }
    }

    override fun onBrand(brand: IxmeRioPlayerBrand?) {
        brand?.let { preview.onBrandListener?.invoke(it) }
    }

    /**
     * Setting layoutParams again makes the parent lay out with the new ratio; if its params aren't
     * ConstraintLayout.LayoutParams, the ratio listener isn't called.
     */
    override fun onAspectRatio(ratio: String) {
        (preview.previewParent.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            it.dimensionRatio = ratio
            preview.previewParent.layoutParams = it
            preview.onDimensionRatioListener?.onRatio(ratio)
        }
    }

    override fun onCampaignMetaData(data: IxmeRioPlayerCampaignConfig) {
        // Only these two fields are copied into the existing config, so activityType and the other
        // fields keep their values.
        preview.campaignConfig.also {
            it.campaignId = data.campaignId
            it.liveStreamEdgeType = data.liveStreamEdgeType
        }
    }

    override fun completeConfiguration(isSuccess: Boolean) {
        debugIxmeRioLog("completeConfiguration=$isSuccess")
    }

    override fun error(error: IxmeRioCommonError) {
        debugIxmeRioLog("onError error=$error")
    }

    override fun willRedirectCampaign(campaignKey: String) {
        preview.campaignKey = campaignKey
    }

    override fun onChangedActivityType(activityType: String) {
        preview.campaignConfig.activityType = activityType
    }

}
