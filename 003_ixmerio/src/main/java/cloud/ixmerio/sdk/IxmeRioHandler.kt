/*
 * Defines the handler a host subclasses to receive navigation, campaign, coupon, custom action,
 * player status, logging and error events. Only handleNavigation with a context is abstract. Every
 * other member has a body, and each body is empty except handleShare's, which checks the URL and
 * opens the system share chooser or reports an empty URL through onError.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import org.json.JSONObject

/**
 * Keep stops code shrinking from removing or renaming this class and its members.
 */
@Keep
abstract class IxmeRioHandler {
    abstract fun handleNavigation(context: Context, url: String)

    // Deprecated callbacks of the Java handler interface, still called by the legacy VideoView presenter
    @Deprecated("Use handleNavigation(context, url)")
    open fun handleNavigation(url: String) {}

    @Deprecated("Use onChangeCampaignStatus")
    open fun changeCampaignStatus(context: Context, status: String) {}

    @Deprecated("Use onCampaignInfo")
    open fun campaignInfo(info: JSONObject) {}

    /**
     * The default body ignores the callback, so the callback is only invoked if a subclass
     * overrides this method.
     */
    open fun handleDownloadCoupon(
        context: Context,
        couponId: String,
        callback: IxmeRioHandlerCallback
    ) {}

    open fun onChangeCampaignStatus(context: Context, campaignStatus: String) {}

    open fun onCampaignInfo(campaignInfo: JSONObject) {}

    open fun onError(context: Context, code: String, message: String) {}

    open fun onError(context: Context, error: IxmeRioCommonError) {}

    open fun handleCustomAction(
        context: Context,
        id: String,
        type: String,
        payload: String,
        callback: IxmeRioHandlerCallback
    ) {
    }

    open fun handleCustomAction(
        context: Context,
        id: String,
        type: String,
        payload: JSONObject,
        callback: IxmeRioHandlerCallback
    ) {
    }

    open fun onChangedPlayerStatus(
        isPipMode: Boolean,
        playerLifecycle: IxmeRio.PlayerLifecycle
    ) {}

    open fun handleShare(context: Context, shareUrl: String) {
        if (shareUrl.isEmpty()) {
            // Reports through the code-and-message onError overload, so a subclass that overrides
            // only the error-object overload does not see this case; a blank but non-empty URL
            // passes this check.
            onError(
                context,
                IxmeRioError.REQUIRED_SHARE_URL.code,
                IxmeRioError.REQUIRED_SHARE_URL.message
            )
            return
        }
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareUrl)
            type = "text/plain"
        }
        context.startActivity(Intent.createChooser(sendIntent, null))
    }

    open fun onSetUserName(jsonObject: JSONObject) {}

    open fun onReceivedCommand(context: Context, command: String, data: JSONObject) {}

    open fun log(data: IxmeRioLog.Data) {}

    open fun onEvent(context: Context, data: IxmeRioLog.Data) {}
}
