/*
 * Holds the shortform SDK's static entry points. They launch and close the full-screen player
 * activity, show and hide a preview popup, and connect a WebView to the JavaScript bridge. All
 * state lives in the companion object and is shared across the whole process, so a handler,
 * transition options or bitmap set by one caller are seen by every later caller. Bridge click
 * events flow from IxmeRioShortformBridgeObserver's product and banner data to the listeners
 * registered here. Those listeners attach only when the given activity is a LifecycleOwner.
 * Preview transition options and the bitmap are kept in companion fields rather than passed to the
 * launch calls.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Parcelable
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.LifecycleOwner
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.webview.IxmeRioBridgeInterface
import cloud.ixmerio.sdk.network.response.IxmeRioShortformLandingData

@Keep
class IxmeRioShortform internal constructor(
) {



    companion object {

        /**
         * Process-wide map from string keys to parcelable values that outlives any single activity
         * until clearRestoredHolder empties it.
         */
        internal val restoredHolderMap = HashMap<String, Parcelable>()

        internal fun clearRestoredHolder() {
            restoredHolderMap.clear()
        }

        //region navigation
        internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? = null
        /**
         * Set together with the transition options by setPreviewTransitionAnimation, and left
         * unchanged if reading the preview's bitmap throws.
         */
        internal var transitionBitmap: Bitmap? = null

        /**
         * Single shared handler: setHandler replaces it for every caller in the process, and the
         * default instance is used until then.
         */
        internal var handler: IxmeRioShortformFullTypeHandler = IxmeRioShortformFullTypeHandler()

        @JvmStatic
        fun setHandler(handler: IxmeRioShortformFullTypeHandler) {
            this@Companion.handler = handler
        }
        //endregion

        //region hybrid
        @JvmStatic
        fun setNativeHandler(activity: Activity, nativeHandler: IxmeRioShortformNativeHandler) {
            // If the activity is not a LifecycleOwner, this does nothing and neither listener is
            // registered.
            val lifecycleOwner = activity as? LifecycleOwner
            lifecycleOwner?.let {
                IxmeRioShortformBridgeObserver.productData.observeForStatic(it) { (id, data) ->
                    val listener = nativeHandler.getOnClickProductListener()
                    // A click with null data or a null url is dropped before the listener is
                    // notified. The listener is fetched again for each event, so the handler can
                    // change what it returns.
                    listener?.onClick(id, data?.url ?: return@observeForStatic)
                }
                IxmeRioShortformBridgeObserver.bannerData.observeForStatic(it) { (id, data) ->
                    val listener = nativeHandler.getOnClickBannerListener()
                    // Likewise, a null banner payload ends the callback without notifying anyone.
                    listener?.onClick(id, data ?: return@observeForStatic)
                }
            }
        }

        @JvmStatic
        fun connectBridgeInterface(activity: Activity, webView: WebView) {
            // Page JavaScript reaches this object under the name IxmeRioBridgeInterface, and
            // WebView exposes such an interface to pages loaded after the call.
            webView.addJavascriptInterface(IxmeRioBridgeInterface(webView), "IxmeRioBridgeInterface")
            IxmeRioShortformBridgeObserver.observe(activity, webView)
        }

        @JvmStatic
        fun receiveBridgeInterface(activity: Activity, webView: WebView) {
            // Sends both product and banner clicks back into the same WebView by loading the
            // clicked url, and the id is ignored. Because it goes through setNativeHandler, it
            // also needs a LifecycleOwner activity.
            setNativeHandler(
                activity,
                object : IxmeRioShortformNativeHandler() {
                    override fun getOnClickProductListener(): IxmeRioShortformUrlListener? {
                        return IxmeRioShortformUrlListener { id, url -> webView.loadUrl(url) }
                    }

                    override fun getOnClickBannerListener(): IxmeRioShortformUrlListener? {
                        return IxmeRioShortformUrlListener { id, url -> webView.loadUrl(url) }
                    }

                }
            )
        }

        @JvmStatic
        fun observeProductUrl(
            activity: Activity,
            listener: IxmeRioShortformUrlListener
        ) {
            val lifecycleOwner = activity as? LifecycleOwner
            lifecycleOwner?.let {
                // Observes with the activity as owner, so delivery follows the activity's
                // lifecycle. A null pair or a missing url skips the call, while a null id is
                // passed on.
                IxmeRioShortformBridgeObserver.productData.observe(it) { pair ->
                    listener.onClick(pair?.first, pair?.second?.url ?: return@observe)
                }
            }
        }

        @JvmStatic
        fun observeBannerUrl(
            activity: Activity,
            listener: IxmeRioShortformUrlListener
        ) {
            val lifecycleOwner = activity as? LifecycleOwner
            lifecycleOwner?.let {
                // Same rules as the product observer, except the banner payload itself is the
                // value handed over.
                IxmeRioShortformBridgeObserver.bannerData.observe(it) { pair ->
                    listener.onClick(pair?.first, pair?.second ?: return@observe)
                }
            }
        }
        //endregion

        @JvmStatic
        internal fun setPreviewTransitionAnimation(
            activity: Activity,
            preview: IxmeRioShortformPreview?
        ) {
            // Below Android Q nothing is stored, so values from an earlier call stay as they were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (preview == null) {
                    return
                }
                //세로인 경우만 애니메이션 적용
                if (preview.transitionView.width > preview.transitionView.height) {
                    // Only strictly wider views return: 1920x1080 is skipped, while 1080x1920 and
                    // a square 1080x1080 both go ahead.
                    return
                }
                IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        preview.transitionView,
                        preview.transitionView.transitionName
                    )
                // A failure while reading the bitmap is only printed, and the transition options
                // set above remain.
                try {
                    transitionBitmap = preview.currentBitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        //region Activity

        @JvmStatic
        fun play(context: Context) {
            // With null data this resolves to the landing-data overload, which starts the activity
            // with a null shortsId, a null srn and autoPlay false.
            play(context, null, false)
        }

        @JvmStatic
        fun play(context: Context, shortsId: String?, srn: String?) {
            play(context, shortsId,srn,false)
        }

        internal fun play(
            context: Context,
            data: IxmeRioShortformLandingData? = null,
            autoPlay: Boolean = false
        ) {
            // A null data or a null shorts gives null ids instead of failing.
            val shortsId = data?.shorts?.shortsId
            val srn = data?.shorts?.srn
            play(context, shortsId,srn,autoPlay)
        }

        internal fun play(context: Context, shortsId: String?,srn:String?, autoPlay: Boolean = false) {
            IxmeRioShortformFullTypeActivity.startActivity(
                context,
                shortsId, srn,
                autoPlay
            )
        }

        /**
         * Builds the launch intent without starting it, so the caller starts it. No autoPlay flag
         * is passed here.
         */
        @JvmStatic
        fun intent(context: Context, shortsId: String?, srn: String?): Intent {
            return IxmeRioShortformFullTypeActivity.intent(
                context,
                shortsId, srn
            )
        }

        @JvmStatic
        fun close() {
            IxmeRioShortformFullTypeActivity.finish()
        }
        //endregion

        //region Popup
        @JvmStatic
        internal fun showPreview(
            activity: Activity,
            data: IxmeRioShortformLandingData?
        ) {
            IxmeRioShortformPreview.showPopup(activity, data)
        }

        @JvmStatic
        fun hidePreview() {
            IxmeRioShortformPreview.hidePopup()
        }
        //endregion

        @JvmStatic
        fun updateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            // Every navigation report hides the preview popup, whatever the view, url or reload
            // flag.
            hidePreview()
        }


    }

    /**
     * Layout variants: two each of card, vertical and horizontal, plus FULL.
     */
    @Keep
    enum class ViewType {
        CARD_TYPE1,
        CARD_TYPE2,

        VERTICAL_TYPE1,
        VERTICAL_TYPE2,

        HORIZONTAL_TYPE1,
        HORIZONTAL_TYPE2,
        FULL

    }

    /**
     * Card-only subset whose names match the first two ViewType constants.
     */
    @Keep
    enum class CardViewType {
        CARD_TYPE1,
        CARD_TYPE2
    }

    @Keep
    enum class PlayableType {
        FIRST, CENTER, ALL
    }
}
