package cloud.ixmerio.sdk

import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.view.View
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.chat.IxmeRioChatInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerServiceImpl
import cloud.ixmerio.sdk.network.response.IxmeRioPlayerLiveResponse
import cloud.ixmerio.sdk.ui.IxmeRioBasePlayerWebView
import cloud.ixmerio.sdk.utils.IxmeRioSoundManager
import java.util.concurrent.atomic.AtomicBoolean

/*
 * The small pieces IxmeRioBasePlayerView (the embeddable second-generation player) and its page
 * bridge PlayerAppInterface are built from: services and dialogs made from the view's context,
 * the handler used until the host sets one, the volume-key and web-view animation tasks, and the
 * coupon / custom-action callbacks that report the host's results back to the page.
 */

/** The view lives in an activity or fragment host: its context is the lifecycle owner. */
internal fun lifecycleOwnerInitializer(context: Context): LifecycleOwner = context as LifecycleOwner

/** Until the host sets its handler: base-class defaults, navigation ignored. */
internal fun defaultHandler(): IxmeRioPlayerHandler = object : IxmeRioPlayerHandler() {
    override fun handleNavigation(context: Context, url: String) {}
}

internal fun vibratorServiceInitializer(context: Context): Vibrator? =
    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

internal fun ixmeRioSoundInitializer(context: Context): IxmeRioSoundManager = IxmeRioSoundManager(context)

internal fun telephonyManagerInitializer(context: Context): TelephonyManager =
    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

/** The chat input of the view: typed messages go to the page. */
internal fun chatInputDialogInitializer(context: Context, view: IxmeRioBasePlayerView): IxmeRioChatInputDialog =
    IxmeRioChatInputDialog(context, object : IxmeRioChatInputDialog.IxmeRioChatInputSendListener {
        override fun onSend(content: String) {
            view.webView?.write(content)
        }
    })

/** The campaign's live info; a failed request gives null. */
internal suspend fun fetchPlayerLive(view: IxmeRioBasePlayerView): IxmeRioPlayerLiveResponse? =
    runCatching { IxmeRioNetworkPlayerServiceImpl().live(view.getAccessKey(), view.campaignKey) }.getOrNull()

/** A volume key up unmutes the video, a volume key down to 0 mutes it. */
internal fun volumeUpHandler(owner: LifecycleOwner, view: IxmeRioBasePlayerView): () -> Unit = {
    view.setVideoMute(false)
}

internal fun volumeDownHandler(owner: LifecycleOwner, view: IxmeRioBasePlayerView): () -> Unit = {
    val audioManager = view.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    if (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) view.setVideoMute(true)
}

internal fun appInterfaceFor(view: IxmeRioBasePlayerView, webView: IxmeRioBasePlayerWebView): IxmeRioPlayerBridgeInterfaceListener =
    PlayerAppInterface(view, webView)

/** Run when the web view's fade-in starts: the page shows. */
internal suspend fun showWebViewStartTask(view: IxmeRioBasePlayerView) {
    view.webView?.visibility = View.VISIBLE
}

/** Run when the web view's fade-out ends: the page is hidden. */
internal suspend fun hideWebViewEndTask(view: IxmeRioBasePlayerView) {
    view.webView?.visibility = View.INVISIBLE
}

internal val defaultWebLogCallback: (String) -> Unit = { message -> debugIxmeRioLog(message) }

/** Runs the share callback; the share lock is released when it is done. */
internal suspend fun showShareSheetTask(callback: () -> Unit, view: IxmeRioBasePlayerView, lock: AtomicBoolean) {
    try {
        callback()
    } finally {
        lock.set(false)
    }
}

/** The page's share button: the host's handler shares the page's data; the share lock is released after. */
internal suspend fun shareSheetTask(
    anchor: View,
    lock: AtomicBoolean,
    onShared: (() -> Unit)?,
    view: IxmeRioBasePlayerView,
    data: IxmeRioPlayerShareData
) {
    try {
        view.handler.handleShare(anchor.context, data)
        onShared?.invoke()
    } finally {
        lock.set(false)
    }
}

/** Reports the host's coupon result to the page under the coupon's id. */
internal fun downloadCouponCallback(webView: IxmeRioBasePlayerWebView, id: String): IxmeRioPlayerHandlerCallback =
    object : IxmeRioPlayerHandlerCallback() {
        override fun complete() = webView.completeDownloadCoupon(id)
        override fun couponResult(isDownloadSuccess: Boolean, message: String?, couponStatus: IxmeRioPlayerCouponPopupStatus, alertType: IxmeRioPlayerCouponPopupResultAlertType?) =
            webView.couponDownloadResult(id, isDownloadSuccess, message, couponStatus, alertType)
    }

/** Reports the host's custom action result to the page; a null id is sent as an empty string. */
internal fun customActionCallback(webView: IxmeRioBasePlayerWebView, data: IxmeRioBasePlayerView.CustomActionData): IxmeRioPlayerHandlerCallback =
    object : IxmeRioPlayerHandlerCallback() {
        override fun complete() = webView.completeCustomAction(data.id ?: "")
        override fun customActionResult(isSuccess: Boolean, message: String?, couponStatus: IxmeRioPlayerCouponPopupStatus, alertType: IxmeRioPlayerCouponPopupResultAlertType?) =
            webView.customActionResult(data.id ?: "", isSuccess, message, couponStatus, alertType)
    }
