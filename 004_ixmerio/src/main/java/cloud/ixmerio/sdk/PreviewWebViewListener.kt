/*
 * Turns callbacks from the preview web view into changes on IxmeRioPreview. It starts, stops or
 * swaps the native stream player and passes campaign, brand and ratio events to the preview's
 * optional listeners. It also stores campaign metadata, activity type and redirect keys on the
 * preview. Play-state queries are answered by the preview itself, and the progress, page-finished,
 * configuration and error callbacks only log.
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
import cloud.ixmerio.sdk.extension.updatePreviewDimensionsFromRatio
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerCampaignStatus
import kotlinx.coroutines.launch

/**
 * Forwards preview web view callbacks into the IxmeRioPreview state, player and listeners.
 */
internal class PreviewWebViewListener(
    private val preview: IxmeRioPreview,
    private val webView: IxmeRioPlayerPreviewWebView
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
        if (url.isNullOrEmpty()) return
        preview.backgroundWebView?.setImage(url)
    }

    override fun setLiveStreamUrl(url: String?) {
        debugIxmeRioLog("liveStreamUrl = $url")
        // A null URL clears the stored stream, so a later non-null URL never matches the check
        // below and always starts playback.
        if (url == null) {
            preview.previewStreamUrl = null
            preview.playerView.stopVideo()
            preview.playerView.visibility = View.GONE
        } else {
            // The same URL as the current stream changes nothing, so repeated callbacks do not
            // restart playback.
            if (preview.previewStreamUrl == url) return
            // The stream is requested with the common network headers appended as query parameters
            val streamUrl = url.appendQueryParameters(IxmeRioCommonNetwork.header) ?: return
            preview.playerView.prepareVideo(streamUrl)
            // The raw URL is stored, not the one with appended parameters, because the equality
            // check above compares raw URLs.
            preview.previewStreamUrl = url
            preview.playerView.playVideo()
            preview.playerView.visibility = View.VISIBLE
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
        // The preview is released first. Any earlier close job is cancelled so that only one
        // closeAfterDelay is pending. No new job starts when the web view's context is not a
        // LifecycleOwner.
        preview.release()
        preview.refreshJob?.cancel()
        preview.refreshJob =
            (webView.context as? LifecycleOwner)
                ?.lifecycleScope
                ?.launch { preview.closeAfterDelay() }
    }

    override fun onCampaign(campaign: IxmeRioPlayerCampaign?) {
        if (campaign == null) return
        preview.onCampaignListener?.invoke(campaign)
    }

    override fun onCampaignStatusChanged(status: String?) {
        status ?: return
        // Only a status that matches an enum constant name exactly is reported. The listener gets
        // a campaign with that status and a null title.
        val enumStatus = IxmeRioPlayerCampaignStatus.values().firstOrNull { it.name == status } ?: return
        val campaign = IxmeRioPlayerCampaign(
            title = null,
            campaignStatus = enumStatus,
        )
        preview.onCampaignListener?.invoke(campaign)
    }

    override fun onBrand(brand: IxmeRioPlayerBrand?) {
        if (brand == null) return
        preview.onBrandListener?.invoke(brand)
    }

    override fun onAspectRatio(ratio: String) {
        // Without ConstraintLayout params on the preview parent, the ratio is dropped entirely,
        // including the listener call and the dimension update.
        val params = preview.previewParent.layoutParams as? ConstraintLayout.LayoutParams
        params ?: return
        params.dimensionRatio = ratio
        // Assigning the params back makes the parent lay out again with the new ratio.
        preview.previewParent.layoutParams = params
        preview.onDimensionRatioListener?.onRatio(ratio)
        updatePreviewDimensionsFromRatio(ratio)
    }

    override fun onCampaignMetaData(data: IxmeRioPlayerCampaignConfig) {
        // Only the campaign id and edge type are copied into the existing config object; its other
        // fields keep their values.
        preview.campaignConfig.apply {
            this.campaignId = data.campaignId
            this.liveStreamEdgeType = data.liveStreamEdgeType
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
