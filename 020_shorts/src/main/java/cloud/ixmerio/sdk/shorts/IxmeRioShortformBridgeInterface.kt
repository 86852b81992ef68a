/*
 * Bridges a page in a WebView and the native app in both directions. Calls from JavaScript arrive
 * through onReceiveIxmerioShortsEvent and are posted to the main thread. receivedShortsObserver
 * then parses the event name and type, reports non-internal events to onEventLiveData, and
 * dispatches by name to LiveData fields, auth merges, activity finish, playback or preview calls.
 * App-to-web traffic goes through the companion's static LiveData, which every instance shares,
 * and each registered instance's observers turn values into JavaScript calls on its own WebView.
 * Nothing flows in either direction until observe or observeForever registers the three observers,
 * and removeObserver detaches them.
 */
package cloud.ixmerio.sdk.shorts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.utils.IxmeRioSingleLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformProductData
import cloud.ixmerio.sdk.shorts.extension.toMap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

@Keep
class IxmeRioShortformBridgeInterface(private val webView : WebView, private val ixmeRioShortformWebView: IxmeRioShortformWebView?) {

    companion object{
        /**
         * Lives in the companion, so a value set here reaches whichever bridge instances currently
         * have sendingShortsObserver registered, each forwarding it to its own WebView.
         */
        private val sendingShortsData = IxmeRioStaticLiveData<Pair<String, String>>()
        private val requestWebShortsData = IxmeRioStaticLiveData<String>()
        private const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
        private const val ACTION_CONTROL = "ACTION_CONTROL"

        // APP -> Web
        internal fun sendMessage(message: IxmeRioShortformCustomerSendingMessage, payload: IxmeRioShortformBaseMessage) {
            // The pair holds the enum name and the serialized payload, which sendingShortsObserver
            // passes unchanged into WebView.sendMessage.
            sendingShortsData.value = message.name to payload.toJson()
        }
        internal fun requestWebMessage(message: IxmeRioShortformCustomerSendingMessage){
            // Only the message name is stored; requestWebShortsObserver builds the payload from
            // the WebView's current URL at delivery time.
            requestWebShortsData.value = message.name
        }

    }

    /**
     * Fed only by onReceiveIxmerioShortsEvent through setSafety, so its values always arrive on
     * the main thread.
     */
    private val receivedShortsData = IxmeRioSingleLiveData<Pair<String, String?>>()
    val clientInitializedLiveData = IxmeRioSingleLiveData<IxmeRioShortformInitializedData>()
    val shortsInitializedLiveData = IxmeRioSingleLiveData<IxmeRioShortformMetaData>()
    val shortsRemovedLiveData = IxmeRioSingleLiveData<IxmeRioShortformMetaData>()
    val shortsPauseLiveData = IxmeRioSingleLiveData<IxmeRioShortformReceiveSetVideoPause>()
    val shortsMuteLiveData = IxmeRioSingleLiveData<IxmeRioShortformReceiveSetVideoMute>()
    val shortsSeekToLiveData = IxmeRioSingleLiveData<IxmeRioShortformReceiveSetVideoSeekTime>()
    val enableSwipeDownLiveData = IxmeRioSingleLiveData<Boolean>()
    val showCommentInputLiveData = IxmeRioSingleLiveData<Boolean>()
    val writeCommentLiveData = IxmeRioSingleLiveData<Boolean>()
    val focusCommentInputLiveData = IxmeRioSingleLiveData<Boolean>()
    val productDataLiveData = IxmeRioSingleLiveData<Pair<IxmeRioShortformIdentifier, IxmeRioShortformProductData>>()
    val bannerDataLiveData = IxmeRioSingleLiveData<Pair<IxmeRioShortformIdentifier, String?>>()
    val onEventLiveData = IxmeRioSingleLiveData<IxmeRioShortformOnEventData>()
    val shareDataLiveData = IxmeRioSingleLiveData<Pair<Context, IxmeRioShortformShareData>>()
    val shareUrlLiveData = IxmeRioSingleLiveData<Pair<Context, String>>()
    /**
     * Nothing in this class assigns it; it is only read as _initialMuted when a
     * PLAY_SHORTFORM_DETAIL event builds landing data.
     */
    internal var currentMutedWhenStart = false

    /**
     * The anonymous TypeToken keeps generic arguments such as Map<String, Any>. Any exception from
     * parsing, such as malformed JSON or a type mismatch, becomes null, so every handler below
     * simply skips a bad payload.
     */
    @Suppress("TYPE_INTERSECTION_AS_REIFIED_WARNING")
    private inline fun <reified T> Gson.createOrNull(value: String?) : T?{
        return try{
            this
                .fromJson(
                    value,
                    object : TypeToken<T>() {}.type
                )
        }catch(e : Exception){
            null
        }
    }

    // region Receive Message Observer(Web -> App)
    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, payload: String?) {
        setSafety(receivedShortsData, ixmerioEvent to payload)
    }

    private fun <T> setSafety(liveData: MutableLiveData<T>, data: T) {
        // LiveData.setValue is only allowed on the main thread. Posting to one looper also keeps
        // events in the order JavaScript sent them.
        Handler(Looper.getMainLooper()).post {
            liveData.value = data
        }
    }

    private val sendingShortsObserver = Observer<Pair<String, String>> {
        it ?: return@Observer

        webView.sendMessage(it.first , it.second)
    }

    private val requestWebShortsObserver = Observer<String> {
        it ?: return@Observer
        // The requested message name becomes the JavaScript message name, and the payload carries
        // webView.url, which is null before any page has loaded.
        webView.sendMessage(it, IxmeRioShortformMessageRequestShortformPreview(webView.url).toJson())
    }

    private val receivedShortsObserver = Observer<Pair<String, String?>> {
        it ?: return@Observer

        val event = it.first
        val payload = it.second
        // An Activity is needed for finish, play, preview and the share pairs, so under any other
        // context every event is dropped here.
        val activity = webView.context as? Activity ?: return@Observer
        // The event must be a JSON object string with a "name" and a "metadata" object holding
        // "type". Anything else is dropped here, before anything is dispatched.
        val (command, type) = try {
            val shortsJsonObject = JSONObject(event)
            shortsJsonObject.getString("name") to shortsJsonObject.getJSONObject("metadata").get("type")
        } catch (e: JSONException) {
            return@Observer
        }

        // metadata.type may be any JSON value, and a non-string value never equals the constant,
        // so it is reported. Reporting happens only when onEventLiveData has observers, and the
        // when below runs either way. For example, name "CLOSE" with type INTERNAL_MESSAGE
        // finishes the activity without firing onEvent.
        if(type != INTERNAL_MESSAGE){
            onEventLiveData.takeIf { it.hasObservers() }?.value = IxmeRioShortformOnEventData(
                activity,
                ixmeRioShortformWebView,
                command,
                payload.toMap()
            )
        }

        // An unknown name matches no branch, so its only effect is the onEvent report above.
        when(command){
            "ON_SHORTFORM_CLIENT_INITIALIZED" -> {
                val data = payload?.let {
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformInitializedData>(payload)
                }
                // Initialized data is published before the auth merges below, so observers see the
                // page's own values.
                data?.let { clientInitializedLiveData.value = it }

                // The app's access key wins, and initData fills it only when it is null. If auth
                // is null it stays null. A non-empty key starts a config fetch on the IO
                // dispatcher; runCatching discards its failures and its result is not used here.
                data?.let { initData->
                    IxmeRioCommon.auth = IxmeRioCommon.auth?.let { currentAuth ->
                        currentAuth.copy(
                            accessKey = currentAuth.accessKey ?: initData.accessKey
                        ).also { updatedAuth ->
                            val accessKey = updatedAuth.accessKey
                            if (!accessKey.isNullOrEmpty()) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    runCatching {
                                        IxmeRioNetwork.getSafeShortsConfig()
                                    }
                                }
                            }
                        }
                    }
                    // authToken이 있거나 userJWT가 없으면 인증 정보만 전송하고 종료
                    val currentAuthToken = IxmeRioCommon.getAuthToken()
                    // For example, token null and userJWT "abc" fall through to the merge. The
                    // fall-through path sends nothing back to the web.
                    if (!currentAuthToken.isNullOrEmpty() || initData.userJWT.isNullOrEmpty()) {
                        // 인증 업데이트
                        sendMessage(
                            IxmeRioShortformCustomerSendingMessage.ON_CHANGED_USER_AUTH_SDK,
                            IxmeRioShortformMessageOnChangedUserAuthSdk(
                                userJWT = IxmeRioCommon.getAuthToken(),
                                guestUid = IxmeRioCommon.getGuestUid(),
                                utmSource = IxmeRioCommon.getUtmSource(),
                                utmMedium = IxmeRioCommon.getUtmMedium(),
                                utmCampaign = IxmeRioCommon.getUtmCampaign(),
                                utmContent = IxmeRioCommon.getUtmContent(),
                            )
                        )
                        return@Observer
                    }
                    // authToken이 없고 userJWT가 있으면 currentAuth 업데이트
                    IxmeRioCommon.auth = IxmeRioCommon.auth?.let { currentAuth ->
                        currentAuth.copy(
                            userJWT = currentAuth.userJWT ?: initData.userJWT
                        )
                        .let { auth->
                            auth.copy(
                                guestUid = auth.guestUid ?: initData.guestUid
                            )
                        }
                        .let { auth->
                            auth.copy(
                                utmSource = auth.utmSource ?: initData.utmSource
                            )
                        }
                        .let { auth->
                            auth.copy(
                                utmMedium = auth.utmMedium ?: initData.utmMedium
                            )
                        }
                        .let { auth->
                            auth.copy(
                                utmCampaign = auth.utmCampaign ?: initData.utmCampaign
                            )
                        }
                        .let { auth->
                            auth.copy(
                                utmContent = auth.utmContent ?: initData.utmContent
                            )
                        }
                    }
                }
            }
            "CLOSE",
            "CLOSE_SHORTFORM_DETAIL" -> {
                // Both names finish the hosting activity.
                activity.finish()
            }
            "ON_SHORTFORM_DETAIL_REMOVED" -> {
                // Publishes only when the payload parses as metadata.
                payload?.let{
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformMetaData>(payload)?.let{ data->
                            shortsRemovedLiveData.value = data
                        }
                }
            }
            "PLAY_SHORTFORM_DETAIL" -> {
                // Starts a new playback screen with a fresh session id. The shortsList items are
                // attached only when shortsCollection is non-null, because copy on a null
                // collection yields null.
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformMetaDataList>(data)?.let { result->

                            IxmeRioShortform.play(
                                context = activity,
                                landingData = IxmeRioShortformLandingData(
                                    shortsCollection = result.shortsCollection?.copy(
                                        _shortsList = result.shortsList?.mapNotNull{
                                            // Each item is serialized and re-parsed into a generic
                                            // map, and mapNotNull drops items that fail. Gson
                                            // reads numbers into such maps as Double, so a count
                                            // of 3 becomes 3.0.
                                            GsonBuilder()
                                                .serializeNulls()
                                                .create()
                                                .createOrNull<Map<String, Any>>(Gson().toJson(it))
                                        }
                                    ),
                                    shorts = result.shorts,
                                    shortsCollectionId = result.collectionQuery?.shortsCollectionId,
                                    tags = result.collectionQuery?.tags,
                                    tagSearchOperator =result.collectionQuery?.tagSearchOperator,
                                    brands = result.collectionQuery?.brands,
                                    skus = result.collectionQuery?.skus,
                                    sessionId = IxmeRioCommon.makeIxmerioSeesionId(),
                                    _initialMuted = currentMutedWhenStart
                                ),
                                handler = IxmeRioShortform.handler,
                                isEnterPreview = false
                            )
                        }
                }
            }
            "ON_SHORTFORM_DETAIL_INITIALIZED" -> {
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformMetaData>(data)?.let{
                            shortsInitializedLiveData.value = it
                        }
                }
            }
            "SHOW_SHORTFORM_PREVIEW" -> {
                // If no access key is available, the return@Observer inside the argument list ends
                // the whole observer and no preview is shown. relatedData and referrer are
                // assigned after construction.
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformRelatedDataList>(data)?.let { result->
                            IxmeRioShortform.showPreview(
                                IxmeRioShortformPreviewInternalData(
                                    activity = activity,
                                    accessKey = IxmeRioCommon.getAccessKey() ?: return@Observer,
                                    shortsList = result.shortsList
                                ).apply {
                                    this.relatedData = result.relatedQuery
                                    this.referrer = result.relatedQuery?.referrer
                                }
                            )
                        }
                }
            }
            "HIDE_SHORTFORM_PREVIEW" -> {
                // Needs no payload and hides the preview popup.
                IxmeRioShortformPreview.hidePopup()
            }
            "SET_VIDEO_PAUSE" -> {
                // The pause, mute and seek branches forward parsed payloads unchanged to their
                // LiveData fields.
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformReceiveSetVideoPause>(data)?.let{
                            shortsPauseLiveData.value = it
                        }
                }
            }
            "SET_VIDEO_MUTE" -> {
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformReceiveSetVideoMute>(data)?.let{
                            shortsMuteLiveData.value = it
                        }
                }
            }
            "SET_VIDEO_SEEK_TIME" -> {
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformReceiveSetVideoSeekTime>(data)?.let{
                            shortsSeekToLiveData.value = it
                        }
                }
            }
            "ON_CHANGED_USER_AUTH_WEB" -> {
                // Applies the reverse rule to the client-initialized merge. A non-empty incoming
                // value overwrites the stored one, while a null or empty one leaves it. For
                // example, an incoming guestUid of "" keeps the old guestUid. If auth is null it
                // stays null.
                payload?.let{ data->
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformMessageOnChangedUserAuthSdk>(data)?.let{ result->
                            IxmeRioCommon.auth = IxmeRioCommon.auth?.let {
                                result.userJWT.takeIf { !it.isNullOrEmpty() }?.let{ value->
                                    it.copy(userJWT = value)
                                } ?: it
                            }?.let {
                                result.guestUid.takeIf { !it.isNullOrEmpty() }?.let{ value->
                                    it.copy(guestUid = value)
                                } ?: it
                            }?.let {
                                result.utmSource.takeIf { !it.isNullOrEmpty() }?.let{ value->
                                    it.copy(utmSource = value)
                                } ?: it
                            }?.let {
                                result.utmMedium.takeIf { !it.isNullOrEmpty() }?.let{ value->
                                    it.copy(utmMedium = value)
                                } ?: it
                            }?.let {
                                result.utmCampaign.takeIf { !it.isNullOrEmpty() }?.let{ value->
                                    it.copy(utmCampaign = value)
                                } ?: it
                            }?.let {
                                result.utmContent.takeIf { !it.isNullOrEmpty() }?.let{ value->
                                    it.copy(utmContent = value)
                                } ?: it
                            }
                        }
                }
            }
            "ON_CLICK_SHARE_BUTTON" -> {
                // One click can publish both the share data and the URL. The thumbnail is the
                // first card's poster for a normal card, its external thumbnail for a YouTube
                // card, and null otherwise.
                payload?.let{
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformShareWrappingData>(it)?.let { result->
                            val card = result.shorts?.cards?.firstOrNull()
                            // With no observer nothing is assigned, so a later subscriber gets
                            // nothing from this click.
                            shareDataLiveData.takeIf { it.hasObservers() }?.value = activity to IxmeRioShortformShareData(
                                shortsId = result.shorts?.shortsId,
                                srn = result.shorts?.srn,
                                title = result.shorts?.shortsDetail?.title,
                                description = result.shorts?.shortsDetail?.description,
                                thumbnail = when{
                                    card != null && card.isNormal -> card.toNormal()?.poster
                                    card != null && card.isYoutube -> card.toYoutube()?.externalVideoThumbnail
                                    else -> null
                                }
                            )
                            result.url?.let { url->
                                shareUrlLiveData.takeIf { it.hasObservers() }?.value = activity to url
                            }
                        }
                }
            }
            "ON_CLICK_PRODUCT_ITEM" -> {
                // Both shorts and product must be non-null. return@let leaves the inner let, so
                // nothing is published if either is missing.
                payload?.let{
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformProductWrappingData>(payload)?.let { result->
                            productDataLiveData.takeIf { it.hasObservers() }?.value = (result.shorts ?: return@let) to (result.product ?: return@let)
                        }
                }
            }
            "DISABLE_SWIPE_DOWN" -> {
                // Both swipe events set a fixed Boolean; the event name alone decides the value.
                enableSwipeDownLiveData.value = false
            }
            "ENABLE_SWIPE_DOWN" -> {
                enableSwipeDownLiveData.value = true
            }
            "SHOW_COMMENT_NATIVE_INPUT" -> {
                // This and the comment-related events below always set true; the LiveData that
                // receives it is the signal.
                showCommentInputLiveData.value = true

            }
            "ON_COMPLETE_SENDING_SHORTFORM_COMMENT" -> {
                writeCommentLiveData.value = true

            }
            "ON_CLICK_PRODUCT_BANNER" -> {
                // Publishes only when the scheme is non-blank, shorts is non-null and the LiveData
                // has observers.
                payload?.let {
                    GsonBuilder()
                        .serializeNulls()
                        .create()
                        .createOrNull<IxmeRioShortformBannerWrappingData>(it)?.let { result ->
                        result.scheme?.takeIf { it.isNotBlank() }?.let { value ->
                            bannerDataLiveData.takeIf { it.hasObservers() }?.value = (result.shorts ?: return@let) to value
                        }
                    }
                }
            }
            "ON_FOCUS_COMMENT_INPUT" -> {
                focusCommentInputLiveData.value = true

            }
            "REQUEST_CLIENT_VERSION" -> {
                // Replies with the app's versionName and a fixed literal string as the client
                // version data.
                webView.sendMessage("SEND_CLIENT_VERSION",
                    IxmeRioShortformMessageSendClientVersion(activity.getPackageInfo().versionName, "1.8.3").toJson())
            }
        }

    }
    // endregion

    // region Register LiveDataObserver
    fun observe(activity : Activity){
        // Returns without registering anything for other activities, leaving the bridge inert
        // unless observeForever is used.
        if(activity !is ComponentActivity) return
        sendingShortsData.observeForBridge(activity, sendingShortsObserver)
        requestWebShortsData.observeForBridge(activity, requestWebShortsObserver)
        receivedShortsData.observeForBridge(activity, receivedShortsObserver)
    }
    /**
     * Not tied to any lifecycle. Because these observers capture the WebView and two of the
     * LiveData are static, removeObserver must be called, or they stay referenced.
     */
    fun observeForever(){
        sendingShortsData.observeForever(sendingShortsObserver)
        requestWebShortsData.observeForever(requestWebShortsObserver)
        receivedShortsData.observeForever(receivedShortsObserver)
    }

    /**
     * Detaches all three observers, whichever registration method was used.
     */
    fun removeObserver(){
        sendingShortsData.removeObserver(sendingShortsObserver)
        requestWebShortsData.removeObserver(requestWebShortsObserver)
        receivedShortsData.removeObserver(receivedShortsObserver)
    }
    // endregion
}


/**
 * Static LiveData use observeForStatic. Any other LiveData gets a new wrapper that skips nulls, so
 * removeObserver with the original observer does not match that wrapper. The owner's lifecycle
 * ending removes it instead.
 */
internal fun <T: Any> LiveData<T>.observeForBridge(owner: LifecycleOwner, observer: Observer<in T>) {
    if (this is IxmeRioStaticLiveData) {
        this.observeForStatic(owner, observer)
    } else {
        observe(owner) {
            it?.let { arg ->
                observer.onChanged(arg)
            }
        }
    }
}

/**
 * The name is quoted in single quotes and the payload is inserted raw as a JavaScript expression.
 * For example, ("X", "{\"a\":1}") runs send('X', {"a":1}). The optional chaining makes it do
 * nothing if the page defines no manager, and the result callback is ignored. evaluateJavascript
 * must run on the main thread.
 */
internal fun WebView.sendMessage(message: String, payload: String) {
    this.evaluateJavascript("window.cloud?.ixmerio?.ExternalMessageManager?.send('$message', $payload)") { }
}
