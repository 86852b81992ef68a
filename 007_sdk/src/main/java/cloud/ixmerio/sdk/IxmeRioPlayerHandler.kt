/*
 * Base class an app extends to receive player events and requests. Only handleNavigation must be
 * implemented. Every other hook defaults to doing nothing, except handleShare. Coupon and
 * custom-action requests get an IxmeRioPlayerHandlerCallback for reporting results. handleShare
 * reports a missing URL through onError and otherwise opens the system share chooser.
 */
package cloud.ixmerio.sdk

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import org.json.JSONObject

@Keep
abstract class IxmeRioPlayerHandler {
    /**
     * The default body ignores the coupon id and never calls the callback, so nothing is reported
     * unless a subclass overrides it.
     */
    open fun handleDownloadCoupon(
        context: Context,
        couponId: String,
        callback: IxmeRioPlayerHandlerCallback,
    ) {//쿠폰 팝업
    }

    open fun handleCustomAction(context: Context, id: String, type: String, payload: JSONObject, callback: IxmeRioPlayerHandlerCallback) {

    }

    abstract fun handleNavigation(context: Context, url: String)

    open fun onChangedPlayerStatus(isPipMode: Boolean, playerLifecycle: IxmeRioPlayerLifecycle) {
    }

    open fun onError(context: Context, error: IxmeRioCommonError) {

    }

    open fun handleShare(context: Context, data: IxmeRioPlayerShareData) {
        // Null and empty URLs both go to onError and return here, so no share intent is started.
        if(data.url.isNullOrEmpty()) {
            this.onError(
                context = context,
                error = IxmeRioCommonError(
                    data = IxmeRioCommonErrorData.NOT_INITIALIZED_SHARE_URL
                )
            )
            return
        }
        // The URL travels as EXTRA_TEXT with a text/plain type, so receiving apps treat it as
        // shared text.
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, data.url)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(intent, null)
        context.startActivity(shareIntent)
    }

    open fun onChangeCampaignStatus(context: Context, campaignStatus: String) {

    }

    open fun onCampaignInfo(campaignInfo: JSONObject) {

    }
    open fun onSetUserName(jsonObject: JSONObject) {

    }

    open fun onReceivedCommand(context: Context, command: String, data: JSONObject) {

    }

    @Deprecated(message = "Use `IxmeRioHandler.onEvent(context: Context, data: IxmeRioLog.Data)` instead.")
    open fun log(data: IxmeRioLog.Data) {
    }

    open fun onEvent(context: Context, data: IxmeRioLog.Data) {
    }
}
