/*
 * Connects a short-form player page in a WebView with the native app through static LiveData
 * fields. observe() subscribes to three channels on IxmeRioBridgeInterface. Outgoing name and
 * payload pairs become JavaScript calls on the page. Preview requests are answered with the page
 * URL. Incoming messages are parsed, passed to the customer handler unless internal, then
 * dispatched by command name. Each command either calls IxmeRioShortform or
 * IxmeRioShortformPreview, rewrites IxmeRioCommon.auth, or publishes a parsed payload into a
 * companion LiveData for native screens to observe. Every LiveData write here goes through value,
 * so it must run on the main thread.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.util.Log
import android.webkit.WebView

import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseObserver
import cloud.ixmerio.sdk.common.webview.IxmeRioBridgeInterface
import cloud.ixmerio.sdk.network.IxmeRioConfigServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformBannerWrappingData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformIdentifier
import cloud.ixmerio.sdk.network.response.IxmeRioShortformLandingData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformMetaData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformMetaDataList
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductWrappingData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformShareData
import cloud.ixmerio.sdk.shorts.extension.StringNullToEmptyAdapterFactory

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

@Keep
class IxmeRioShortformBridgeObserver: IxmeRioBaseObserver() {

    /**
     * The companion holds all the state, so every observe() call and every observer in the process
     * share the same fields.
     */
    companion object {
        /**
         * Compared against metadata.type of each incoming envelope to decide whether the customer
         * handler sees the message.
         */
        private const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
        private const val ACTION_CONTROL = "ACTION_CONTROL"
        /**
         * LiveData replays its last value to a newly active observer, so a value left here reaches
         * the next screen unless init() clears it.
         */
        val shortsInitialized = MutableLiveData<IxmeRioShortformMetaData?>()
        val shortsPause = MutableLiveData<IxmeRioShortformReceiveSetVideoPause?>()
        val shortsMute = MutableLiveData<IxmeRioShortformReceiveSetVideoMute?>()
        val shortsSeekTo = MutableLiveData<IxmeRioShortformReceiveSetVideoSeekTime?>()
        val enableSwipeDown = MutableLiveData<Boolean?>()
        val showCommentInput = MutableLiveData<Boolean?>()
        val writeComment = MutableLiveData<Boolean?>()
        val focusCommentInput = MutableLiveData<Boolean?>()
        val close = MutableLiveData<Boolean?>()
        /**
         * Pairs the shorts identifier with the clicked product; it is set only while something
         * observes this field.
         */
        val productData = MutableLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData?>?>()
        /**
         * Pairs the shorts identifier with the banner scheme; it is set only for a non-blank
         * scheme and an existing observer.
         */
        val bannerData = MutableLiveData<Pair<IxmeRioShortformIdentifier, String?>?>()

        /**
         * The type goes inside single quotes, but data is spliced in unquoted as a JavaScript
         * expression, so callers pass JSON text. The optional chaining turns the call into a no-op
         * while the page has not defined the manager. The result callback is ignored.
         */
        private fun WebView.sendMessage(
            type: String,
            data: String,
        ) {
            this.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('$type', $data)") {
            }
        }

        /**
         * This never touches a WebView directly: it posts the name and JSON to the bridge
         * LiveData, and only the observer registered in observe() forwards it to the page.
         */
        internal fun sendMessage(message: IxmeRioShortformCustomerSendingMessage, payload: IxmeRioShortformBaseMessage) {
            IxmeRioBridgeInterface.sendingShortsData.value = message.name to payload.toJson()
        }

        /**
         * Only the message name is posted; the observer builds the payload from the WebView's
         * current URL when it delivers it.
         */
        fun requestWebMessage(message: IxmeRioShortformCustomerSendingMessage) {
            IxmeRioBridgeInterface.requestWebShortsData.value = message.name
        }

        /**
         * Clearing to null keeps LiveData from replaying the previous session's commands to new
         * observers.
         */
        fun init() {
            shortsInitialized.value = null
            shortsPause.value = null
            shortsMute.value = null
            shortsSeekTo.value = null
            enableSwipeDown.value = null
            showCommentInput.value = null
            writeComment.value = null
            close.value = null
            productData.value = null
            bannerData.value = null
        }

        fun observe(activity: Activity, webView: WebView) {
            // Observers need a lifecycle, so a plain Activity is rejected with a log and nothing
            // is registered.
            val lifecycleOwner = activity as? LifecycleOwner
            if(lifecycleOwner == null) {
                Log.e("IxmeRioShorts", "You must use a ComponentActivity")
                return
            }
            // Each emission is a pair of message name and JSON payload, sent to this WebView as
            // one JavaScript call.
            IxmeRioBridgeInterface.sendingShortsData.observeForStatic(lifecycleOwner) {
                val type = it.first
                val data = it.second
                webView.sendMessage(type, data)
            }

            IxmeRioBridgeInterface.requestWebShortsData.observeForStatic(lifecycleOwner) {
                // Replies under the requested message name, carrying the page URL at the moment of
                // delivery.
                val data = IxmeRioShortformMessageRequestShortformPreview(webView.url).toJson()
                webView.sendMessage(it, data)
            }

            // The first element is a JSON envelope holding name and metadata.type. The second is
            // the optional JSON payload for the command.
            IxmeRioBridgeInterface.receivedShortsData.observeForStatic(lifecycleOwner) {
                val type = it.first
                val data = it.second
                // A message that is not JSON or lacks name, metadata or type is dropped here.
                val (cmdName, isMessage) = try {
                    val jsonObject = JSONObject(type)
                    // Internal messages are not forwarded to the customer's handler
                    jsonObject.getString("name") to (jsonObject.getJSONObject("metadata").get("type") != INTERNAL_MESSAGE)
                } catch (e: JSONException) {
                    Log.e("IxmeRioShorts", "Invalid bridge message", e)
                    return@observeForStatic
                }
                // The handler runs before native dispatch and also sees names that no branch below
                // handles.
                if(isMessage) {
                    IxmeRioShortform.handler.onEvent(cmdName, data)
                }
                when(cmdName) {
                    "REQUEST_CLIENT_VERSION" -> {
                        // Replies with the host app's versionName from its package info, together
                        // with a fixed SDK version string.
                        val sendPayload = IxmeRioShortformMessageSendClientVersion(activity.getPackageInfo().versionName, "1.4.3")
                        webView.sendMessage(IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION.name, sendPayload.toJson())
                    }
                    "SHOW_SHORTFORM_PREVIEW" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformCollectionData>(it, object :
                                TypeToken<IxmeRioShortformCollectionData?>(){}.type) ?: return@let
                            // Only the collection is set, so the preview has no particular shorts
                            // selected to play.
                            IxmeRioShortform.showPreview(activity, IxmeRioShortformLandingData(shortsCollection = payload))
                        }
                    }
                    "HIDE_SHORTFORM_PREVIEW" -> {
                        IxmeRioShortformPreview.hidePopup()
                    }
                    "PLAY_SHORTFORM_DETAIL" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformMetaDataList>(it, object :
                                TypeToken<IxmeRioShortformMetaDataList?>(){}.type) ?: return@let
                            // The collection's list is replaced by the list sent with this
                            // message. If the message has no collection, the landing data gets
                            // null.
                            val shortformList = payload.shortsCollection?.copy(shortsList = payload.shortsList)
                            IxmeRioShortform.play(activity, IxmeRioShortformLandingData(shortsCollection = shortformList, playShorts = payload.shorts), false)
                        }
                    }
                    "CLOSE_SHORTFORM_DETAIL" -> {
                        IxmeRioShortform.close()
                    }
                    "ON_CLICK_SHARE_BUTTON" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformShareData>(it, object :
                                TypeToken<IxmeRioShortformShareData?>(){}.type) ?: return@let
                            IxmeRioShortform.handler.onShare(activity, payload.shorts, payload.url)
                        }
                    }
                    "ON_FOCUS_COMMENT_INPUT" -> {
                    }
                    "SHOW_COMMENT_NATIVE_INPUT",
                    "ON_COMPLETE_SENDING_SHORTFORM_COMMENT" -> {
                    }
                    "SET_VIDEO_PAUSE" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformReceiveSetVideoPause>(it, object :
                                TypeToken<IxmeRioShortformReceiveSetVideoPause?>(){}.type) ?: return@let
                            // Each SET_VIDEO_* payload is published unchanged, and a later message
                            // replaces the earlier value.
                            shortsPause.value = payload
                        }
                    }
                    "SET_VIDEO_MUTE" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformReceiveSetVideoMute>(it, object :
                                TypeToken<IxmeRioShortformReceiveSetVideoMute?>(){}.type) ?: return@let
                            shortsMute.value = payload
                        }
                    }
                    "SET_VIDEO_SEEK_TIME" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformReceiveSetVideoSeekTime>(it, object :
                                TypeToken<IxmeRioShortformReceiveSetVideoSeekTime?>(){}.type) ?: return@let
                            shortsSeekTo.value  = payload
                        }
                    }
                    "ENABLE_SWIPE_DOWN" -> {
                        // ENABLE and DISABLE share one field, so observers see the latest state as
                        // true or false.
                        enableSwipeDown.value = true
                    }

                    "DISABLE_SWIPE_DOWN" -> {
                        enableSwipeDown.value = false
                    }

                    "ON_SHORTFORM_DETAIL_INITIALIZED" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformMetaData>(it, object :
                                TypeToken<IxmeRioShortformMetaData?>(){}.type) ?: return@let
                            // Published for native observers once the detail page reports that it
                            // is ready.
                            shortsInitialized.value = payload
                        }
                    }

                    "ON_CHANGED_USER_AUTH_WEB" -> {
                        // A missing payload leaves auth untouched.
                        if(data == null) return@observeForStatic
                        val payload = GsonBuilder()
                                .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                .serializeNulls().create().fromJson<IxmeRioShortformMessageOnChangedUserAuthSdk>(data, object : TypeToken<IxmeRioShortformMessageOnChangedUserAuthSdk?>(){}.type)
                                ?: return@observeForStatic

                        // Only non-empty values from the web replace the current auth values
                        IxmeRioCommon.auth = IxmeRioCommon.auth?.run {
                            // Each field is applied in turn. For example, with auth.userJWT "a", a
                            // payload userJWT of "" or null keeps "a", while "b" replaces it. A
                            // null auth stays null.
                            payload.userJWT?.takeIf { it.isNotEmpty() }
                                    ?.let { copy(userJWT = it) } ?: this
                        }?.run {
                            payload.guestUid?.takeIf { it.isNotEmpty() }
                                    ?.let {  copy(guestUid = it) } ?: this
                        }?.run {
                            payload.adId?.takeIf { it.isNotEmpty() }
                                    ?.let {  copy(adId = it) } ?: this
                        }
                    }

                    "ON_SHORTFORM_CLIENT_INITIALIZED" -> {
                        data?.let {
                            GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformInitializedData>(it, object : TypeToken<IxmeRioShortformInitializedData?>(){}.type)
                        }?.let {
                            // A null auth stays null, and then no config fetch is started.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.run {
                                // The native key wins. For example, native null and web "k" gives
                                // "k", while native "n" and web "k" keeps "n".
                                val accessKey = this.accessKey ?: it.accessKey
                                if (accessKey != null && accessKey.isNotEmpty()) {
                                    // The fetch runs in the background without being awaited, and
                                    // only while IxmeRioNetwork.shortsConfig is still null, so a
                                    // loaded config is kept.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        if (IxmeRioNetwork.shortsConfig == null) {
                                            IxmeRioNetwork.shortsConfig = IxmeRioConfigServiceImpl().shortsConfig(accessKey)
                                        }
                                    }
                                }
                                // The adId is taken from the web only when auth has none.
                                copy(accessKey = accessKey).run {
                                    copy(adId = adId ?: it.adId)
                                }
                            }
                        }

                        // Without a user or guest identity, take it from the web instead of notifying it
                        IxmeRioCommon.userJWT ?: IxmeRioCommon.guestUid ?: run {
                            // The payload is parsed again here; with no data, the message ends
                            // without any reply.
                            val payload = data?.let {
                                GsonBuilder()
                                        .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                        .serializeNulls().create().fromJson<IxmeRioShortformInitializedData>(it, object : TypeToken<IxmeRioShortformInitializedData?>(){}.type)
                            } ?: return@observeForStatic
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.run {
                                copy(userJWT = userJWT ?: payload.userJWT)
                            }?.run {  copy(guestUid = guestUid ?: payload.guestUid) }
                            return@observeForStatic
                        }

                        // Reached only when a user or guest identity exists; the current userJWT,
                        // guestUid and adId go back to the page.
                        sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CHANGED_USER_AUTH_SDK, IxmeRioShortformMessageOnChangedUserAuthSdk(IxmeRioCommon.userJWT, IxmeRioCommon.guestUid, IxmeRioCommon.adId))
                    }

                    "ON_CLICK_PRODUCT_ITEM" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformProductWrappingData>(it, object :
                                TypeToken<IxmeRioShortformProductWrappingData?>(){}.type) ?: return@let
                            // With no observer the click gets no native action beyond the
                            // handler's onEvent. Otherwise close is set before the product, so
                            // observers see the close first.
                            if(productData.hasObservers()) {
                                close.value = true
                                productData.value = payload.shorts to payload.product
                            }
                        }
                    }

                    "ON_CLICK_PRODUCT_BANNER" -> {
                        data?.let {
                            val payload = GsonBuilder()
                                    .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                                    .serializeNulls().create().fromJson<IxmeRioShortformBannerWrappingData>(it, object :
                                TypeToken<IxmeRioShortformBannerWrappingData?>(){}.type) ?: return@let
                            if(bannerData.hasObservers()) {
                                val url = payload.scheme
                                // The check passes only for a non-null scheme with non-whitespace
                                // characters. For example, null gives null == false, which is
                                // false. "  " gives true == false, which is false. "abc" gives
                                // false == false, which is true.
                                if(url?.isBlank() == false) {
                                    close.value = true
                                    bannerData.value = payload.shorts to payload.scheme
                                }
                            }
                        }
                    }

                    "CLOSE" -> {
                        // This sets the same close field that the product and banner clicks also
                        // set.
                        close.value = true
                    }
                    else -> return@observeForStatic
                }
            }
        }
    }
}
