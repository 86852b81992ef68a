/*
 * Connects a shortform player page running in a WebView to native code through static LiveData
 * channels on IxmeRioBridgeInterface. observe registers three observers with the activity as
 * owner: two turn native requests into JavaScript calls on the page, and one parses the page's
 * messages, hands non-internal ones to the host handler, then dispatches by name. That dispatch
 * merges identity into IxmeRioCommon.auth, fills the companion LiveData that player screens watch,
 * or opens, closes and previews screens. init nulls most of these values; it holds no reference to
 * the WebView, so every caller of observe shares the same state.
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
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.extension.fromJson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

@Keep
class IxmeRioShortformBridgeObserver : IxmeRioBaseObserver() {

    /**
     * Everything lives in the companion, so the LiveData below are process-wide and shared by
     * every WebView passed to observe.
     */
    companion object {
        /**
         * Compared against metadata.type of each incoming message to decide whether the host
         * handler is told about it.
         */
        private const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
        private const val ACTION_CONTROL = "ACTION_CONTROL"
        /**
         * Set when the page reports ON_SHORTFORM_DETAIL_INITIALIZED.
         */
        val shortsInitialized = MutableLiveData<IxmeRioShortformMetaData?>()
        /**
         * Filled from SET_VIDEO_PAUSE, SET_VIDEO_MUTE and SET_VIDEO_SEEK_TIME, one LiveData per
         * message.
         */
        val shortsPause = MutableLiveData<IxmeRioShortformReceiveSetVideoPause?>()
        val shortsMute = MutableLiveData<IxmeRioShortformReceiveSetVideoMute?>()
        val shortsSeekTo = MutableLiveData<IxmeRioShortformReceiveSetVideoSeekTime?>()
        /**
         * Set to true by ENABLE_SWIPE_DOWN and false by DISABLE_SWIPE_DOWN.
         */
        val enableSwipeDown = MutableLiveData<Boolean?>()
        val showCommentInput = MutableLiveData<Boolean?>()
        val writeComment = MutableLiveData<Boolean?>()
        val focusCommentInput = MutableLiveData<Boolean?>()
        /**
         * Set to true by CLOSE, and also just before a product or banner click is published.
         */
        val close = MutableLiveData<Boolean?>()
        /**
         * Pairs the shorts item with the clicked product; only written while something observes
         * it.
         */
        val productData = MutableLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData?>?>()
        val bannerData = MutableLiveData<Pair<IxmeRioShortformIdentifier, String?>?>() // shorts, scheme
        /**
         * Builds one JavaScript call, e.g. message "SEND_CLIENT_VERSION" with payload {"a":1}
         * gives window.cloud?.ixmerio?.ExternalMessageManager?.send('SEND_CLIENT_VERSION',
         * {"a":1}). The optional chaining makes the call do nothing if the page hasn't defined the
         * manager. The payload is inserted unquoted, so it must already be JSON text; a null
         * payload becomes the literal null. The result callback is ignored.
         */
        private fun sendMessage(webView: WebView, message: String, payload: String?) {
            webView.evaluateJavascript(
                "window.cloud?.ixmerio?.ExternalMessageManager?.send('${message}', ${payload})"
            ) {}
        }

        /**
         * Doesn't touch a WebView: it posts the name and JSON pair to sendingShortsData, and the
         * observer set up in observe relays it to the page. Setting value requires the main
         * thread, and LiveData keeps only the latest pair.
         */
        internal fun sendMessage(
            message: IxmeRioShortformCustomerSendingMessage,
            payload: IxmeRioShortformBaseMessage,
        ) {
            IxmeRioBridgeInterface.sendingShortsData.value =
                message.name to payload.toJson()
        }

        /**
         * Posts only the message name; the observer in observe answers it by sending a preview
         * request that carries the WebView's current URL.
         */
        fun requestWebMessage(message: IxmeRioShortformCustomerSendingMessage) {
            IxmeRioBridgeInterface.requestWebShortsData.value = message.name
        }

        /**
         * Observers attached after this receive null rather than a value left from an earlier
         * session, so they must accept null.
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

        /**
         * The activity must be a LifecycleOwner. It is the observer owner, and it is also used
         * later to open screens, share and read package info.
         */
        fun observe(
            activity: Activity,
            webView: WebView,
        ) {
            when (activity) {
                is LifecycleOwner -> {
                    // Forwards pairs from sendMessage(message, payload) to the page unchanged.
                    IxmeRioBridgeInterface.sendingShortsData.observeForStatic(activity) {
                        // native -> web
                        sendMessage(webView, it.first, it.second)
                    }

                    // webView.url is read when the request is delivered, not when
                    // requestWebMessage was called.
                    IxmeRioBridgeInterface.requestWebShortsData.observeForStatic(activity) {
                        // native -> web
                        sendMessage(webView, it, IxmeRioShortformMessageRequestShortformPreview(webView.url).toJson())
                    }

                    // first is the raw envelope JSON, read only for name and metadata.type; second
                    // is the payload string that each case parses.
                    IxmeRioBridgeInterface.receivedShortsData.observeForStatic(activity) {
                        // web -> native
                        val (name, mType) = try {
                            // For {"name":"SET_VIDEO_MUTE","metadata":{"type":"X"}} this yields
                            // name "SET_VIDEO_MUTE" and type "X". The type comes back as Any, so
                            // the check below is an equals test.
                            val json = JSONObject(it.first)
                            val metadata = json.getJSONObject("metadata")
                            json.getString("name") to metadata.get("type")
                        } catch (e: JSONException) {
                            Log.e("IxmeRioShorts", "Invalid bridge message", e)
                            return@observeForStatic
                        }
                        // Messages whose metadata type is INTERNAL_MESSAGE are kept from the host
                        // handler but still go through the dispatch below. A missing name,
                        // metadata or type, or invalid JSON, drops the message here, before
                        // anything is dispatched.
                        if (mType != INTERNAL_MESSAGE) {
                            // The host sees the raw payload before any native LiveData changes for
                            // the same message.
                            IxmeRioShortform.handler.onEvent(name, it.second)
                        }
                        // Names not listed here get no native handling beyond the handler call
                        // above.
                        when (name) {
                            "REQUEST_CLIENT_VERSION" -> {
                                // Replies with the host app's versionName and a fixed version
                                // string.
                                sendMessage(
                                    webView,
                                    IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION.name,
                                    IxmeRioShortformMessageSendClientVersion(
                                        activity.getPackageInfo().versionName,
                                        "1.4.7"
                                    ).toJson()
                                )
                            }

                            "ON_SHORTFORM_CLIENT_INITIALIZED" -> {
                                // Values already held natively take priority: accessKey and adId
                                // come from the page only where auth has none. If auth is null,
                                // run is skipped and auth stays null.
                                val data = it.second?.fromJson<IxmeRioShortformInitializedData?>()
                                if (data != null) {
                                    IxmeRioCommon.auth =
                                        IxmeRioCommon.auth?.run {
                                            val accessKey = this.accessKey ?: data.accessKey
                                            if (!accessKey.isNullOrEmpty()) {
                                                // Starts the config fetch on the IO dispatcher
                                                // without waiting for it. auth is updated right
                                                // away, and shortsConfig is fetched only if it
                                                // hasn't been loaded yet.
                                                CoroutineScope(Dispatchers.IO).launch {
                                                    if (IxmeRioNetwork.shortsConfig == null) {
                                                        IxmeRioNetwork.shortsConfig =
                                                            IxmeRioConfigServiceImpl().shortsConfig(accessKey)
                                                    }
                                                }
                                            }
                                            this.copy(
                                                accessKey = accessKey,
                                                adId = this.adId ?: data.adId
                                            )
                                        }
                                }
                                // If no user identity is known natively, it is filled from the
                                // page; otherwise the native identity is pushed to the page. For
                                // example, with both fields null in auth and a payload userJWT of
                                // "a", auth.userJWT becomes "a".
                                if (IxmeRioCommon.userJWT == null && IxmeRioCommon.guestUid == null) {
                                    val payload = it.second?.fromJson<IxmeRioShortformInitializedData?>() ?: return@observeForStatic
                                    IxmeRioCommon.auth =
                                        (IxmeRioCommon.auth ?: run {
                                            IxmeRioCommon.auth = null
                                            return@observeForStatic
                                        }).run {
                                            this.copy(
                                                userJWT = this.userJWT ?: payload.userJWT,
                                            ).copy(
                                                guestUid = this.guestUid ?: payload.guestUid
                                            )
                                        }
                                } else {
                                    // Goes through sendingShortsData, so the observer registered
                                    // above sends ON_CHANGED_USER_AUTH_SDK back into this same
                                    // WebView.
                                    sendMessage(
                                        IxmeRioShortformCustomerSendingMessage.ON_CHANGED_USER_AUTH_SDK,
                                        IxmeRioShortformMessageOnChangedUserAuthSdk(
                                            IxmeRioCommon.userJWT,
                                            IxmeRioCommon.guestUid,
                                            IxmeRioCommon.adId
                                        )
                                    )
                                }
                            }

                            "ON_CHANGED_USER_AUTH_WEB" -> {
                                // The page's values win here, unlike in
                                // ON_SHORTFORM_CLIENT_INITIALIZED, but each field is replaced only
                                // when it is non-empty. For example, a payload with userJWT "",
                                // guestUid "g1" and adId null changes only guestUid. If auth is
                                // null, nothing changes.
                                val payload = it.second?.fromJson<IxmeRioShortformMessageOnChangedUserAuthSdk?>() ?: return@observeForStatic
                                IxmeRioCommon.auth = (IxmeRioCommon.auth ?: run {
                                    IxmeRioCommon.auth = null; return@observeForStatic
                                }).run {
                                    if (!payload.userJWT.isNullOrEmpty()) {
                                        this.copy(
                                            userJWT = payload.userJWT
                                        )
                                    } else {
                                        this
                                    }
                                }.run {
                                    if (!payload.guestUid.isNullOrEmpty()) {
                                        this.copy(
                                            guestUid = payload.guestUid
                                        )
                                    } else {
                                        this
                                    }
                                }.run {
                                    if (!payload.adId.isNullOrEmpty()) {
                                        this.copy(
                                            adId = payload.adId
                                        )
                                    } else {
                                        this
                                    }
                                }
                            }

                            "ON_SHORTFORM_DETAIL_INITIALIZED" -> {
                                // A missing payload, or a null from fromJson, ends the case
                                // without touching the LiveData; the SET_VIDEO_* cases below
                                // follow the same rule.
                                val data = it.second?.fromJson<IxmeRioShortformMetaData?>() ?: return@observeForStatic
                                shortsInitialized.value = data
                            }

                            "SET_VIDEO_PAUSE" -> {
                                val data = it.second?.fromJson<IxmeRioShortformReceiveSetVideoPause?>() ?: return@observeForStatic
                                shortsPause.value = data
                            }

                            "SET_VIDEO_MUTE" -> {
                                val data = it.second?.fromJson<IxmeRioShortformReceiveSetVideoMute?>() ?: return@observeForStatic
                                shortsMute.value = data
                            }

                            "SET_VIDEO_SEEK_TIME" -> {
                                val data = it.second?.fromJson<IxmeRioShortformReceiveSetVideoSeekTime?>() ?: return@observeForStatic
                                shortsSeekTo.value = data
                            }

                            "SHOW_COMMENT_NATIVE_INPUT" -> {
                            }

                            "ENABLE_SWIPE_DOWN" -> {
                                // Carries no payload; the name alone chooses true or false.
                                enableSwipeDown.value = true
                            }

                            "DISABLE_SWIPE_DOWN" -> {
                                enableSwipeDown.value = false
                            }

                            "PLAY_SHORTFORM_DETAIL" -> {
                                val list = it.second?.fromJson<IxmeRioShortformMetaDataList?>() ?: return@observeForStatic
                                // The collection is copied with its shortsList replaced by the
                                // top-level list, and a missing collection stays null. Tag,
                                // operator and brand fields are null when collectionQuery is
                                // absent.
                                IxmeRioShortform.play(
                                    activity,
                                    IxmeRioShortformLandingData(
                                        list.shortsCollection?.copy(
                                            shortsList = list.shortsList
                                        ),
                                        list.shorts,
                                        list.collectionQuery?.tags,
                                        list.collectionQuery?.tagSearchOperator,
                                        list.collectionQuery?.brands
                                    ),
                                    false
                                )
                            }

                            "CLOSE_SHORTFORM_DETAIL",
                            -> {
                                IxmeRioShortform.close()
                            }

                            "ON_FOCUS_COMMENT_INPUT" -> {
                            }

                            "ON_COMPLETE_SENDING_SHORTFORM_COMMENT" -> {

                            }

                            "CLOSE" -> {
                                // Only the flag is set here; closing is left to whatever observes
                                // close.
                                close.value = true
                            }

                            "ON_CLICK_PRODUCT_ITEM" -> {
                                val data = it.second?.fromJson<IxmeRioShortformProductWrappingData?>() ?: return@observeForStatic
                                // The click is dropped unless something observes productData
                                // (inactive observers count). close is set first, so close
                                // observers run before the product pair arrives.
                                if (productData.hasObservers()) {
                                    close.value = true
                                    productData.value = data.shorts to data.product
                                }
                            }

                            "ON_CLICK_SHARE_BUTTON" -> {
                                val data = it.second?.fromJson<IxmeRioShortformShareWrappingData?>() ?: return@observeForStatic
                                with(data.shorts) {
                                    // Called even when data.shorts is null, in which case every
                                    // field is null. accessKey is taken from srn.
                                    IxmeRioShortform.handler.onShare(
                                        activity = activity,
                                        IxmeRioShortformShareData(
                                            shortsId = this?.shortsId,
                                            accessKey = this?.srn,
                                            title = this?.shortsDetail?.title,
                                            description = this?.shortsDetail?.description,
                                            thumbnail = this?.cards?.firstOrNull()?.screenshotUrl
                                        )
                                    )
                                }
                                // A URL causes a second onShare call in addition to the structured
                                // one above.
                                data.url?.let {
                                    IxmeRioShortform.handler.onShare(activity, it)
                                }
                            }

                            "SHOW_SHORTFORM_PREVIEW" -> {
                                val data = it.second?.fromJson<IxmeRioShortformRelatedDataList?>() ?: return@observeForStatic
                                // The preview needs an access key already held natively; without
                                // one the message is dropped after parsing.
                                val accessKey = IxmeRioCommon.accessKey ?: return@observeForStatic
                                with(
                                    IxmeRioShortformPreviewData(
                                        activity,
                                        accessKey,
                                        data.shortsList
                                    )
                                ) {
                                    // relatedData and referrer must be set before showPreview
                                    // reads this object.
                                    this.relatedData = data.relatedQuery
                                    this.referrer = data.relatedQuery?.referrer
                                    IxmeRioShortform.showPreview(this)
                                }
                            }

                            "HIDE_SHORTFORM_PREVIEW" -> {
                                IxmeRioShortformPreview.hidePopup()
                            }

                            "ON_CLICK_PRODUCT_BANNER" -> {
                                val data = it.second?.fromJson<IxmeRioShortformBannerWrappingData?>() ?: return@observeForStatic
                                // A null or blank scheme drops the click before close is touched.
                                if (data.scheme.isNullOrBlank()) return@observeForStatic
                                // The same rule as for product clicks: no observer means no
                                // effect, and close is set before bannerData.
                                if (bannerData.hasObservers()) {
                                    close.value = true
                                    bannerData.value = data.shorts to data.scheme
                                }
                            }
                        }
                    }
                }

                else -> {
                    // Nothing is registered in this case, so no messages pass between the page and
                    // native code for this WebView.
                    Log.e("IxmeRioShorts", "You must use a ComponentActivity")
                }
            }

        }
    }
}
