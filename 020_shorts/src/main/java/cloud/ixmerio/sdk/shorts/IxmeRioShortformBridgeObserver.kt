/*
 * Connects a WebView-hosted shortform player to native code through shared LiveData streams on
 * IxmeRioBridgeInterface. Outgoing messages are posted on sendingShortsData or
 * requestWebShortsData, and observe() forwards them to the page as JavaScript calls. Incoming
 * messages arrive on receivedShortsData and are parsed from a JSON envelope. They are then
 * dispatched by name into companion LiveData fields, customer handler callbacks, navigation calls
 * or updates to IxmeRioCommon.auth. All state sits in the companion object, so every screen shares
 * it; init() clears it, and observe() needs an Activity that is a LifecycleOwner.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonAuth
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseObserver
import cloud.ixmerio.sdk.common.webview.IxmeRioBridgeInterface
import cloud.ixmerio.sdk.network.IxmeRioConfigServiceImpl
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.extension.StringNullToEmptyAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import cloud.ixmerio.sdk.shorts.extension.toMap
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Every member is in the companion object, so no instance is needed and state is shared
 * process-wide rather than per screen.
 */
@Keep
class IxmeRioShortformBridgeObserver : IxmeRioBaseObserver() {

    companion object {

        /**
         * Compared against metadata.type of an incoming message to decide whether the customer
         * handler also hears about it.
         */
        private const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
        private const val ACTION_CONTROL = "ACTION_CONTROL"

        /**
         * These fields are written with setValue from bridge callbacks, so writes must happen on
         * the main thread; observers elsewhere react to them.
         */
        val shortsInitialized = MutableLiveData<IxmeRioShortformMetaData>()
        val shortsPause = MutableLiveData<IxmeRioShortformReceiveSetVideoPause>()
        val shortsMute = MutableLiveData<IxmeRioShortformReceiveSetVideoMute>()
        val shortsSeekTo = MutableLiveData<IxmeRioShortformReceiveSetVideoSeekTime>()
        val enableSwipeDown = MutableLiveData<Boolean>()
        val showCommentInput = MutableLiveData<Boolean>()
        val writeComment = MutableLiveData<Boolean>()
        val focusCommentInput = MutableLiveData<Boolean>()
        val close = MutableLiveData<Boolean>()
        /**
         * Nullable so init() can clear it; the pair holds which shortform was tapped and which
         * product.
         */
        val productData = MutableLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>?>()

        /**
         * Holds the tapped shortform and the banner's non-blank scheme string.
         */
        val bannerData = MutableLiveData<Pair<IxmeRioShortformIdentifier, String>>()

        // Forwards a message to the web player's external message manager
        private fun WebView.sendMessage(message: String, payload: String?) {
            // The name goes inside single quotes, but the payload is spliced in raw as a
            // JavaScript expression, so it must already be JSON text; a null payload becomes the
            // literal null. The optional chaining makes the call a no-op when the page has no
            // manager, and the result callback is ignored.
            evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('$message', $payload)") { }
        }

        /**
         * A new Gson is built on each call; the reified TypeToken keeps generic arguments such as
         * Map<String, Any>. Malformed JSON throws from Gson rather than returning null.
         */
        private inline fun <reified T> String.getData(): T? =
            GsonBuilder()
                .registerTypeAdapterFactory(StringNullToEmptyAdapterFactory())
                .serializeNulls()
                .create()
                .fromJson(this, object : TypeToken<T>() {}.type)

        /**
         * Reaches the page only through the sendingShortsData observer registered in observe(), so
         * nothing is sent before observe() runs.
         */
        internal fun sendMessage(message : IxmeRioShortformCustomerSendingMessage, payload : IxmeRioShortformBaseMessage) {
            IxmeRioBridgeInterface.sendingShortsData.value = Pair(message.name , payload.toJson())
        }

        /**
         * The observer in observe() answers this by sending the named message with a preview
         * request that carries the WebView's current URL.
         */
        fun requestWebMessage(message: IxmeRioShortformCustomerSendingMessage) {
            IxmeRioBridgeInterface.requestWebShortsData.value = message.name
        }

        /**
         * LiveData hands its latest value to each newly attached observer, so clearing every field
         * stops a new screen from replaying events from an earlier session.
         */
        fun init() {

            shortsInitialized.value = null
            shortsPause.value = null
            shortsMute.value = null
            shortsSeekTo.value = null
            enableSwipeDown.value = null
            showCommentInput.value = null
            writeComment.value = null
            focusCommentInput.value = null
            close.value = null
            productData.value = null
            bannerData.value = null
        }


        /**
         * If the Activity is not a LifecycleOwner, the error is logged and no observers are
         * registered, so the bridge stays silent in both directions.
         */
        fun observe(activity: Activity, webView: WebView) {
            val lifecycleOwner = activity as? LifecycleOwner ?: run {
                Log.e("IxmeRioShorts", "You must use a ComponentActivity")
                return
            }
            IxmeRioBridgeInterface.sendingShortsData.observeForStatic(lifecycleOwner) { (name, data) ->
                webView.sendMessage(name, data)
            }

            IxmeRioBridgeInterface.requestWebShortsData.observeForStatic(lifecycleOwner) {
                // webView.url is read at send time and may be null if nothing is loaded.
                webView.sendMessage(it, IxmeRioShortformMessageRequestShortformPreview(webView.url).toJson())
            }
            IxmeRioBridgeInterface.receivedShortsData.observeForStatic(lifecycleOwner) { shortformData ->
                val (key, data) = shortformData
                // A message that is not JSON or lacks name, metadata or type is dropped here.
                val (kind, type) = try {
                    // The key is an envelope and data is a separate payload string. For example,
                    // {"name":"SET_VIDEO_MUTE","metadata":{"type":"INTERNAL_MESSAGE"}} gives kind
                    // SET_VIDEO_MUTE and an internal type.
                    val json = JSONObject(key)
                    json.getString("name") to json.getJSONObject("metadata").get("type")
                } catch (e: JSONException) {
                    Log.e("IxmeRioShorts", "Invalid bridge message", e)
                    return@observeForStatic
                }

                // Messages not marked as internal are also reported to the customer handler
                val observeCustomer = (type != INTERNAL_MESSAGE)
                // The type comes from JSONObject.get as an untyped value, so anything other than
                // the exact string, such as a number, counts as external. Forwarding happens
                // before dispatch, so unknown names still reach the handler.
                if (observeCustomer) {
                    IxmeRioShortform.handler.onEvent(activity, null, kind, data.toMap())
                }


                // Branches that are left empty do nothing natively; such messages matter only
                // through the customer forwarding above.
                when (kind) {
                    "CLOSE" -> {
                        // Screens observing close react to it; ON_CLICK_PRODUCT_ITEM and
                        // ON_CLICK_PRODUCT_BANNER set it too.
                        close.value = true
                    }

                    "CLOSE_SHORTFORM_DETAIL" -> {
                        // Unlike CLOSE, this goes straight to IxmeRioShortform instead of through
                        // the close LiveData.
                        IxmeRioShortform.close()
                    }

                    "SHOW_COMMENT_NATIVE_INPUT" -> {
                    }

                    "ON_FOCUS_COMMENT_INPUT" -> {
                    }

                    "SHOW_SHORTFORM_PREVIEW" -> {
                        // A missing payload or a missing access key ends handling without showing
                        // a preview.
                        val dataList = data?.getData<IxmeRioShortformRelatedDataList>() ?: return@observeForStatic
                        val metaData = IxmeRioShortformPreviewInternalData(activity = activity, accessKey =  IxmeRioCommon.getAccessKey()?: return@observeForStatic, shortsList = dataList.shortsList)
                        // relatedData and referrer are set after construction, and both come from
                        // relatedQuery.
                        metaData.relatedData = dataList.relatedQuery
                        metaData.referrer = dataList.relatedQuery?.referrer

                        IxmeRioShortform.showPreview(metaData)
                        return@observeForStatic
                    }
                    "HIDE_SHORTFORM_PREVIEW" -> {
                        IxmeRioShortformPreview.hidePopup()
                        return@observeForStatic
                    }

                    "ON_SHORTFORM_DETAIL_INITIALIZED" -> {
                        // A payload that parses to null leaves the previous value in place.
                        data?.getData<IxmeRioShortformMetaData>()?.let {
                            shortsInitialized.value = it
                        }

                    }

                    "SET_VIDEO_PAUSE" -> {
                        data?.getData<IxmeRioShortformReceiveSetVideoPause>()?.let {
                            shortsPause.value = it
                        }
                    }
                    "SET_VIDEO_MUTE" -> {
                        data?.getData<IxmeRioShortformReceiveSetVideoMute>()?.let {
                            shortsMute.value = it

                        }
                    }
                    "SET_VIDEO_SEEK_TIME" -> {
                        data?.getData<IxmeRioShortformReceiveSetVideoSeekTime>()?.let {
                            shortsSeekTo.value = it

                        }
                    }
                    "DISABLE_SWIPE_DOWN" -> {
                        // Swipe-down is a tri-state: null after init(), then false or true as the
                        // player requests.
                        enableSwipeDown.value = false
                    }

                    "ENABLE_SWIPE_DOWN" -> {
                        enableSwipeDown.value = true

                    }

                    "ON_COMPLETE_SENDING_SHORTFORM_COMMENT" -> {
                    }

                    "REQUEST_CLIENT_VERSION" -> {
                        // Answers the handshake directly on this WebView rather than through
                        // sendingShortsData, using the host app's versionName.
                        val message = IxmeRioShortformMessageSendClientVersion(
                            appVersion = activity.getPackageInfo().versionName,
                            sdkVersion = "1.5.1"
                        )
                        webView.sendMessage(IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION.name,message.toJson())

                    }
                    "ON_CLICK_SHARE_BUTTON" -> {
                        // onShare may be called twice: first with structured data, whose poster
                        // comes from the first card, and again with the URL when one is present.
                        data?.getData<IxmeRioShortformShareWrappingData>()?.let {
                            IxmeRioShortform.handler.onShare(
                                activity,
                                IxmeRioShortformShareData(
                                    it.shorts?.shortsId,
                                    it.shorts?.srn,
                                    it.shorts?.shortsDetail?.title,
                                    it.shorts?.shortsDetail?.description,
                                    it.shorts?.cards?.firstOrNull()?.toNormal()?.poster
                                )
                            )
                            if (it.url != null) {
                                IxmeRioShortform.handler.onShare(activity, it.url)
                            }
                        }
                    }

                    "PLAY_SHORTFORM_DETAIL" -> {
                        // Each shortsList entry is round-tripped through Gson into a plain map
                        // before replacing the collection's list. If shortsCollection is null, it
                        // stays null.
                        data?.getData<IxmeRioShortformMetaDataList>()?.also { it ->
                            val shortsCollection = it.shortsCollection?.copy(
                                _shortsList = it.shortsList?.mapNotNull { shorts -> Gson().toJson(shorts).getData<Map<String, Any>>() }
                            )
                            IxmeRioShortform.play(activity , landingData = IxmeRioShortformLandingData(
                                shortsCollection =  shortsCollection,
                                shorts =  it.shorts,
                                tags = it.collectionQuery?.tags,
                                tagSearchOperator = it.collectionQuery?.tagSearchOperator,
                                brands = it.collectionQuery?.brands
                            ), handler = IxmeRioShortform.handler, isEnterPreview = false)
                        }
                    }

                    "ON_CLICK_PRODUCT_ITEM" -> {

                        data?.getData<IxmeRioShortformProductWrappingData>()?.let {
                            // Ignored unless something observes productData. close is set before
                            // the null checks, so a payload lacking shorts or product still closes
                            // without posting productData.
                            if (productData.hasObservers()) {
                                close.value = true
                                productData.value = Pair(it.shorts ?: return@let, it.product ?: return@let)
                            }
                        }
                    }

                    "ON_CLICK_PRODUCT_BANNER" -> {
                        data?.getData<IxmeRioShortformBannerWrappingData>()?.let {
                            val scheme = it.scheme
                            // A null or blank scheme is ignored, as is a banner click when
                            // bannerData has no observers.
                            if (bannerData.hasObservers() && !scheme.isNullOrBlank()) {
                                close.value = true
                                bannerData.value = Pair(it.shorts ?: return@let, scheme)
                            }
                        }                    }

                    "ON_SHORTFORM_CLIENT_INITIALIZED" -> {
                        // Handles the player's start-up handshake: it merges access key and auth
                        // fields, then either pushes native auth to the web or adopts the web's
                        // values.
                        val initializedData = data?.getData<IxmeRioShortformInitializedData>()
                        if (initializedData != null) {
                            // When no auth exists, this leaves it null and no access key is
                            // resolved.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.let { auth ->
                                var newAccessKey = auth.accessKey ?: initializedData.accessKey
                                if (!newAccessKey.isNullOrEmpty()) {
                                    // Runs in a new IO scope that is not tied to the Activity, so
                                    // message handling continues without waiting for the fetch.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        if (IxmeRioNetwork.shortsConfig == null) {
                                            IxmeRioNetwork.shortsConfig = IxmeRioConfigServiceImpl().shortsConfig(newAccessKey ?: return@launch)
                                        }
                                    }
                                }
                                auth.copy(accessKey = newAccessKey)
                            }
                            // If native already has a JWT, or the web sent none, native state is
                            // pushed to the page and handling stops. Only a web JWT with no native
                            // JWT falls through to the merge below.
                            if (IxmeRioCommon.userJWT != null || initializedData.userJWT == null) {
                                sendMessage(
                                    IxmeRioShortformCustomerSendingMessage.ON_CHANGED_USER_AUTH_SDK,
                                    IxmeRioShortformMessageOnChangedUserAuthSdk(
                                        IxmeRioCommon.userJWT,
                                        IxmeRioCommon.getGuestUid(),
                                        IxmeRioCommon.getUtmSource(),
                                        IxmeRioCommon.getUtmMedium(),
                                        IxmeRioCommon.getUtmCampaign(),
                                        IxmeRioCommon.getUtmContent()
                                    )
                                )
                                return@observeForStatic
                            }
                        }


                        // The payload is parsed again here; when the first parse yielded null,
                        // this one does too and handling ends.
                        val data = data?.getData<IxmeRioShortformInitializedData>() ?: return@observeForStatic
                        if (IxmeRioCommon.auth == null) {
                            IxmeRioCommon.auth = null
                            return@observeForStatic

                        } else  {
                            // Native values take priority field by field, and web values only fill
                            // nulls. For example, native utmSource null and web "ad" gives "ad",
                            // while a native "mail" is kept.
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.copy(userJWT = IxmeRioCommon.auth?.userJWT ?: data.userJWT)
                                ?.copy(guestUid = IxmeRioCommon.auth?.guestUid ?: data.guestUid)
                                ?.copy(utmSource =  IxmeRioCommon.auth?.utmSource ?: data.utmSource)
                                ?.copy(utmMedium = IxmeRioCommon.auth?.utmMedium ?: data.utmMedium)
                                ?.copy(utmCampaign = IxmeRioCommon.auth?.utmCampaign ?: data.utmCampaign)
                                ?.copy(utmContent = IxmeRioCommon.auth?.utmContent ?: data.utmContent)
                        }
                    }

                    "ON_CHANGED_USER_AUTH_WEB" -> {
                        // Here the precedence is the reverse of initialization: any non-empty web
                        // value overwrites the native one.
                        val receivedData = data?.getData<IxmeRioShortformMessageOnChangedUserAuthSdk>() ?: return@observeForStatic
                        if (IxmeRioCommon.auth == null) {
                            IxmeRioCommon.auth = null
                            return@observeForStatic

                        } else {
                            var auth: IxmeRioCommonAuth? = IxmeRioCommon.auth
                            if (!receivedData.userJWT.isNullOrEmpty()) {
                                auth = auth?.copy(userJWT = receivedData.userJWT)
                            }
                            if (!receivedData.guestUid.isNullOrEmpty()) {
                                auth = auth?.copy(guestUid = receivedData.guestUid)
                            }
                            if (!receivedData.utmSource.isNullOrEmpty()) {
                                auth = auth?.copy(utmSource = receivedData.utmSource)
                            }
                            if (!receivedData.utmMedium.isNullOrEmpty()) {
                                auth = auth?.copy(utmMedium = receivedData.utmMedium)
                            }
                            if (!receivedData.utmCampaign.isNullOrEmpty()) {
                                auth = auth?.copy(utmCampaign = receivedData.utmCampaign)
                            }
                            if (!receivedData.utmContent.isNullOrEmpty()) {
                                auth = auth?.copy(utmContent = receivedData.utmContent)
                            }
                            // Fields the web sent as null or empty keep their native values.
                            IxmeRioCommon.auth = auth
                        }
                    }

                    else -> {  }
                }
            }

        }


    }
}
