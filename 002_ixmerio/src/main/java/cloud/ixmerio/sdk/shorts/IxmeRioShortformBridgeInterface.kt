/*
 * Connects a WebView's JavaScript to the native shortform player in both directions. Web events
 * enter through onReceiveIxmerioShortsEvent and are posted onto the main thread into
 * receivedShortsData. receivedShortsObserver then parses the event name and, depending on the
 * event, merges auth values into IxmeRioCommon, opens or closes screens, or republishes typed
 * payloads on the public live data fields for the hosting screen. Outbound messages take the other
 * path: the companion's sendMessage and requestWebMessage write to live data shared by every
 * bridge instance, and each observing bridge forwards them to its own web view. Nothing flows
 * until observe or observeForever is called, and observeForever needs a matching removeObserver.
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
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.common.utils.IxmeRioSingleLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.shorts.extension.toMap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One instance serves one web view; ixmeRioShortformWebView may be null and is only passed through
 * into the onEvent data.
 */
@Keep
@Suppress("UNUSED", "unused")
internal class IxmeRioShortformBridgeInterface(private val webView : WebView , private val ixmeRioShortformWebView: IxmeRioShortformWebView?) {
    /**
     * Companion state belongs to the class, not to an instance, so a value written here reaches
     * every bridge whose observers are currently attached.
     */
    companion object {
        private const val INTERNAL_MESSAGE = "INTERNAL_MESSAGE"
        private const val ACTION_CONTROL = "ACTION_CONTROL"
        /**
         * Stores the enum's name together with the payload serialized by toJson; each attached
         * sendingShortsObserver then delivers that pair to its own web view.
         */
        internal fun sendMessage(message: IxmeRioShortformCustomerSendingMessage, payload: IxmeRioShortformBaseMessage) {
            sendingShortsData.value = Pair(message.name,payload.toJson())
        }
        /**
         * Carries only the message name; each receiving bridge builds the preview request itself,
         * because the request needs that bridge's own web view URL.
         */
        internal fun requestWebMessage(message: IxmeRioShortformCustomerSendingMessage) {
            requestWebShortsData.value = message.name
        }
        private val sendingShortsData =  IxmeRioStaticLiveData<Pair<String, String>>()
        private val requestWebShortsData =  IxmeRioStaticLiveData<String>()
    }

    /**
     * Delivers a companion-queued pair as name and JSON data through sendMessage, using this
     * bridge's web view; null values are ignored.
     */
    private val sendingShortsObserver = Observer<Pair<String, String>> {
        it?.let {
            sendMessage(webView = webView, videoNo = it.first, data = it.second)
        }
    }
    /**
     * Replies under the requested message name with a preview request built from the web view's
     * current URL, which can be null.
     */
    private val requestWebShortsObserver = Observer<String> {
        it?.let {
            val clientMessage = IxmeRioShortformMessageRequestShortformPreview(webUrl = webView.url).toJson()
            sendMessage(webView = webView, videoNo = it, data = clientMessage)
        }
    }
    /**
     * Written only through setSafety, so its value changes on the main thread even though the
     * JavaScript call arrives on another thread.
     */
    private val receivedShortsData = IxmeRioSingleLiveData<Pair<String,String?>>()
    private val receivedShortsObserver = Observer<Pair<String, String?>> {
        // A null pair or a null event name stops handling; a null payload is allowed here and
        // checked per event below.
        val eventName = it?.first ?: return@Observer
        val data = it.second
        // Every branch needs an Activity, for finishing it, reading package info or launching
        // screens, so any other context drops the event entirely.
        val activity = webView.context as? Activity?: return@Observer
        // The event name is itself JSON, for example
        // {"name":"SET_VIDEO_MUTE","metadata":{"type":"ACTION_CONTROL"}}, which yields type
        // SET_VIDEO_MUTE and metaDataType ACTION_CONTROL; a missing name or metadata key throws
        // and the event is dropped.
        val (type, metaDataType) = try {
            val json = JSONObject(eventName)
            val metadata = json.getJSONObject("metadata")
            Pair(json.getString("name"), metadata.get("type"))
        } catch (e: Exception) {
            return@Observer
        }
        // Only non-internal events reach onEventLiveData, and only while something observes it, so
        // events arriving before an observer attaches are not retained; the switch below still
        // runs either way.
        if (metaDataType !="INTERNAL_MESSAGE" && onEventLiveData.hasObservers()){
            onEventLiveData.value = IxmeRioShortformOnEventData(
                activity = activity,
                shortformWebView = ixmeRioShortformWebView,
                eventName = type,
                data = toMap(data)
            )
        }
        when (type) {
            "ON_SHORTFORM_CLIENT_INITIALIZED" -> {
                // A parse failure becomes null, so a malformed payload leaves
                // clientInitializedLiveData untouched and ends handling at the next check.
                val clientInitializedData = data?.let {
                    try { GsonBuilder().serializeNulls().create()
                        .fromJson<IxmeRioShortformInitializedData>(
                            it,
                            object : TypeToken<IxmeRioShortformInitializedData>() {}.type
                        )}catch (e:Exception){
                        null
                    }
                }
                clientInitializedData?.let{
                    clientInitializedLiveData.value = it
                }
                val renewData = clientInitializedData ?: return@Observer
                // If auth is null it stays null. An access key already held by the SDK wins over
                // the web's; whenever the resulting key is non-empty, a config fetch starts on the
                // IO dispatcher, and runCatching discards any failure from it.
                IxmeRioCommon.auth = IxmeRioCommon.auth?.run{
                    val newAccessKey = accessKey ?: renewData.accessKey
                    if (!newAccessKey.isNullOrEmpty()) {
                        CoroutineScope(Dispatchers.IO).launch {
                            runCatching {
                                IxmeRioNetwork.getSafeShortsConfig()
                            }
                        }
                    }
                    copy(accessKey = newAccessKey)
                }
                // When the SDK already has a token or the web sent none, push the SDK's auth to the web and keep it
                if(!IxmeRioCommon.authToken.isNullOrEmpty() || renewData.userJWT.isNullOrEmpty()){
                    sendMessage(
                        IxmeRioShortformCustomerSendingMessage.ON_CHANGED_USER_AUTH_SDK,
                        IxmeRioShortformMessageOnChangedUserAuthSdk(
                            userJWT = IxmeRioCommon.authToken,
                            guestUid = IxmeRioCommon.guestUid,
                            utmSource = IxmeRioCommon.utmSource,
                            utmMedium = IxmeRioCommon.utmMedium,
                            utmCampaign = IxmeRioCommon.utmCampaign,
                            utmContent = IxmeRioCommon.utmContent
                        )
                    )
                    return@Observer
                }
                // Fills only the fields the SDK lacks: for example, SDK userJWT null and web
                // userJWT "abc" gives "abc", while an existing non-null SDK value is always kept.
                val newAuth = IxmeRioCommon.auth?.run{
                    copy(
                        userJWT = userJWT ?: renewData.userJWT,
                        guestUid = guestUid ?: renewData.guestUid,
                        utmSource = utmSource ?: renewData.utmSource,
                        utmMedium = utmMedium ?: renewData.utmMedium,
                        utmCampaign = utmCampaign ?: renewData.utmCampaign,
                        utmContent = utmContent ?: renewData.utmContent
                    )
                }
                IxmeRioCommon.auth = newAuth
            }
            "ON_SHORTFORM_DETAIL_REMOVED" -> {
                // Parsed metadata of a removed detail goes to shortsRemovedLiveData; a missing or
                // unparsable payload is ignored.
                val targetData = data ?: return@Observer
                 try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformMetaData>(
                        targetData,
                        object : TypeToken<IxmeRioShortformMetaData>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                     shortsRemovedLiveData.value = this
                }
            }
            "REQUEST_CLIENT_VERSION" -> {
                // Answers with the app's versionName from getPackageInfo plus the SDK version
                // name.
                val clientMessage = IxmeRioShortformMessageSendClientVersion(
                    clientVersionName = activity.getPackageInfo().versionName,
                    sdkVersionName = "1.7.1"
                ).toJson()
                // Sent straight to this bridge's web view rather than through the companion live
                // data, so other bridges do not receive the reply.
                sendMessage(webView = webView, videoNo = IxmeRioShortformPlayerSendingMessage.SEND_CLIENT_VERSION.name, data = clientMessage)
            }
            "ON_SHORTFORM_DETAIL_INITIALIZED" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformMetaData>(
                        targetData,
                        object : TypeToken<IxmeRioShortformMetaData>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    shortsInitializedLiveData.value = this
                }
            }
            "ON_COMPLETE_SENDING_SHORTFORM_COMMENT" -> {

            }
            "ON_CLICK_SHARE_BUTTON" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformShareWrappingData>(
                        targetData,
                        object : TypeToken<IxmeRioShortformShareWrappingData>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    // The share data is built from the wrapped shorts, and only the first card is
                    // consulted for the poster image.
                    val mainShorts = shorts
                    val firstCard = mainShorts?.cards?.firstOrNull()
                    if (shareDataLiveData.hasObservers()){
                        shareDataLiveData.value = Pair(activity, IxmeRioShortformShareData(
                            shortsId = mainShorts?.shortsId,
                            srn = mainShorts?.srn,
                            title = mainShorts?.shortsDetail?.title,
                            description = mainShorts?.shortsDetail?.description,
                            poster = when {
                                // A normal card supplies its poster, a YouTube card its external
                                // thumbnail, and any other card type or an empty card list gives a
                                // null poster.
                                firstCard?.isNormal() == true -> firstCard?.toNormal()?.poster
                                firstCard?.isYoutube() == true -> firstCard?.toYoutube()?.externalVideoThumbnail
                                else -> null
                            }
                        )
                        )
                    }
                    // The URL is published separately from the share data, so a payload without a
                    // URL still delivers the share data above.
                    val shareUrl = url ?: return@Observer
                    if(shareUrlLiveData.hasObservers()){
                        shareUrlLiveData.value = Pair(activity, shareUrl)
                    }
                }
            }
            "ON_CHANGED_USER_AUTH_WEB" -> {
                val targetData = data ?: return@Observer
                val receivedData = try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformMessageOnChangedUserAuthSdk>(
                        targetData,
                        object : TypeToken<IxmeRioShortformMessageOnChangedUserAuthSdk>() {}.type
                    )}catch (e:Exception){
                    null
                } ?: return@Observer

                // Unlike the initialization merge, web values win here whenever they are
                // non-empty, and null or empty web values keep the SDK's existing field; a null
                // auth stays null.
                val newAuth = IxmeRioCommon.auth?.run{
                    copy(
                        userJWT = if(!receivedData.userJWT.isNullOrEmpty()) receivedData.userJWT else userJWT,
                        guestUid = if(!receivedData.guestUid.isNullOrEmpty()) receivedData.guestUid else guestUid,
                        utmSource = if(!receivedData.utmSource.isNullOrEmpty()) receivedData.utmSource else utmSource,
                        utmMedium = if(!receivedData.utmMedium.isNullOrEmpty()) receivedData.utmMedium else utmMedium,
                        utmCampaign = if(!receivedData.utmCampaign.isNullOrEmpty()) receivedData.utmCampaign else utmCampaign,
                        utmContent = if(!receivedData.utmContent.isNullOrEmpty()) receivedData.utmContent else utmContent
                    )
                }
                IxmeRioCommon.auth = newAuth
            }
            "ON_CLICK_PRODUCT_ITEM" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformProductWrappingData>(
                        targetData,
                        object : TypeToken<IxmeRioShortformProductWrappingData>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    // The identifier and product are published as a pair only while a listener is
                    // attached; otherwise the click is dropped.
                    if (productDataLiveData.hasObservers()){
                        productDataLiveData.value = Pair(this.shorts, this.product)
                    }
                }
            }
            "ON_FOCUS_COMMENT_INPUT" -> {
            }
            "ENABLE_SWIPE_DOWN" -> {
                enableSwipeDownLiveData.value = true
            }
            "PLAY_SHORTFORM_DETAIL" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformMetaDataList>(
                        targetData,
                        object : TypeToken<IxmeRioShortformMetaDataList>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    // Opens the detail player directly with a landing payload assembled from the
                    // web's collection, shorts and query fields.
                    IxmeRioShortform.play(
                        context = activity,
                        data = IxmeRioShortformLandingData(
                            shortsCollection = shortsCollection?.let { collection ->
                                collection.copy(shortsList =
                                shortsList?.mapNotNull {
                                    // Each list item is round-tripped through Gson into a generic
                                    // map, and items that fail to convert are dropped by
                                    // mapNotNull rather than aborting the launch.
                                    try { GsonBuilder().serializeNulls().create()
                                        .fromJson<Map<*,*>>(
                                            Gson().toJson(it),
                                            object : TypeToken<Map<*,*>?>() {}.type
                                        )}catch (e:Exception){
                                        null
                                    }
                                }
                                )
                            },
                            shorts = shorts,
                            collectionId = collectionQuery?.shortsCollectionId,
                            tags = collectionQuery?.tags,
                            tagSearchOperator = collectionQuery?.tagSearchOperator,
                            brandIds = collectionQuery?.brands,
                            skus = collectionQuery?.skus,
                            sessionId = IxmeRioCommon.makeIxmerioSeesionId(),
                            initMute = currentMutedWhenStart

                        )
                        ,
                        handler = IxmeRioShortform.handler
                    )
                }
            }
            "CLOSE" -> {
                // Both CLOSE and CLOSE_SHORTFORM_DETAIL finish whichever activity hosts the web
                // view.
                activity.finish()
            }
            "CLOSE_SHORTFORM_DETAIL" -> {
                activity.finish()
            }
            "DISABLE_SWIPE_DOWN" -> {
                enableSwipeDownLiveData.value = false
            }
            "SET_VIDEO_PAUSE" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformReceiveSetVideoPause>(
                        targetData,
                        object : TypeToken<IxmeRioShortformReceiveSetVideoPause>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    // The pause, mute and seek payloads below are published without an observer
                    // check, unlike the click events.
                    shortsPauseLiveData.value = this
                }
            }
            "SET_VIDEO_MUTE" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformReceiveSetVideoMute>(
                        targetData,
                        object : TypeToken<IxmeRioShortformReceiveSetVideoMute>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    shortsMuteLiveData.value = this
                }
            }
            "SET_VIDEO_SEEK_TIME" -> {
                val targetData = data ?: return@Observer
                try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformReceiveSetVideoSeekTime>(
                        targetData,
                        object : TypeToken<IxmeRioShortformReceiveSetVideoSeekTime>() {}.type
                    )}catch (e:Exception){
                    null
                }?.run{
                    shortsSeekToLiveData.value = this
                }
            }
            "ON_CLICK_PRODUCT_BANNER" -> {
                val targetData = data ?: return@Observer
                val wrappingData = try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformBannerWrappingData>(
                        targetData,
                        object : TypeToken<IxmeRioShortformBannerWrappingData>() {}.type
                    )}catch (e:Exception){
                    null
                } ?: return@Observer
                // A blank or missing scheme suppresses the banner event even when listeners are
                // attached.
                if (bannerDataLiveData.hasObservers() && !wrappingData.scheme.isNullOrBlank()){
                    bannerDataLiveData.value = Pair(wrappingData.shorts, wrappingData.scheme)
                }
            }
            "SHOW_SHORTFORM_PREVIEW" -> {
                val targetData = data ?: return@Observer
                val relatedList = try { GsonBuilder().serializeNulls().create()
                    .fromJson<IxmeRioShortformRelatedDataList>(
                        targetData,
                        object : TypeToken<IxmeRioShortformRelatedDataList>() {}.type
                    )}catch (e:Exception){
                    null
                } ?: return@Observer
                // The preview opens only when the SDK already holds an access key; the related
                // query and its referrer are set on the data after construction.
                IxmeRioCommon.accessKey?.let { accessKey->
                    IxmeRioShortform.showPreview(IxmeRioShortformPreviewInternalData(
                        activity = activity,
                        accessKey = accessKey,
                        dataList = relatedList.shortsList
                    ).apply {
                        relatedData = relatedList.relatedQuery
                        referrer = relatedList.relatedQuery?.referrer
                    })
                }
            }
            "HIDE_SHORTFORM_PREVIEW" -> {
                // Hiding goes through IxmeRioShortformPreview directly and carries no payload.
                IxmeRioShortformPreview.hidePopup()
            }
            "SHOW_COMMENT_NATIVE_INPUT" -> {
            }

            else -> {}
        }
    }

    /**
     * Entry point exposed to JavaScript; the call arrives on a WebView background thread, so it
     * only hands the raw strings to setSafety.
     */
    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, payload: String?) {
        setSafety(receivedShortsData, Pair(ixmerioEvent, payload) )
    }
    /**
     * Setting a LiveData value off the main thread throws, so every write is posted to the main
     * looper; writes keep their call order because they share that looper's queue.
     */
    private fun <T> setSafety(liveData: MutableLiveData<T>, data: T) {
        Handler(Looper.getMainLooper()).post {
            liveData.value = data
        }
    }
    /**
     * Public outputs read by the hosting screen; each one is fed only by the switch branches
     * above.
     */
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
    val bannerDataLiveData = IxmeRioSingleLiveData<Pair<IxmeRioShortformIdentifier, String>>()
    val onEventLiveData = IxmeRioSingleLiveData< IxmeRioShortformOnEventData>()
    val shareDataLiveData = IxmeRioSingleLiveData<Pair<Context,IxmeRioShortformShareData>>()
    val shareUrlLiveData = IxmeRioSingleLiveData<Pair<Context,String>>()
    /**
     * Lifecycle-bound observation requires a ComponentActivity, so any other activity type returns
     * without attaching anything.
     */
    fun observe(activity: Activity){
        if (activity !is ComponentActivity) return
        sendingShortsData.observeForBridge(activity,sendingShortsObserver)
        requestWebShortsData.observeForBridge(activity,requestWebShortsObserver)
        receivedShortsData.observeForBridge(activity,receivedShortsObserver)
    }
    /**
     * Read when a PLAY_SHORTFORM_DETAIL event arrives and passed on as the new player's initial
     * mute state.
     */
    internal var currentMutedWhenStart = false
    /**
     * Observers attached this way are never removed by a lifecycle, so each call must be paired
     * with removeObserver or the bridge and its web view stay referenced by the shared companion
     * data.
     */
    fun observeForever(){
        sendingShortsData.observeForever(sendingShortsObserver)
        requestWebShortsData.observeForever(requestWebShortsObserver)
        receivedShortsData.observeForever(receivedShortsObserver)
    }
    /**
     * Detaches all three observers; after this, messages queued through the companion no longer
     * reach this bridge's web view.
     */
    fun removeObserver(){
        sendingShortsData.removeObserver(sendingShortsObserver)
        requestWebShortsData.removeObserver(requestWebShortsObserver)
        receivedShortsData.removeObserver(receivedShortsObserver)
    }
}
