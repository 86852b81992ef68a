/*
 * Feeds shortform items into a RecyclerView and builds the URLs that web and YouTube views load
 * for each item. Filter values such as hashtags, brands and SKUs are stored through internal
 * setters and read back together through settingData. onCreateViewHolder sends empty items to the
 * empty holder; other items get the custom view type if one is set, otherwise the listener's type.
 * Both loaders build a JSON payload from IxmeRioCommon identity values, UI visibility flags and
 * listener LiveData, then append it and an optional referrer as query parameters. A lifecycle
 * observer registered at construction tracks whether the listener's owner is in the background.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.extension.getPackageInfo
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCardType
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.google.android.exoplayer2.Player
import kotlinx.coroutines.Job
import org.json.JSONObject
import kotlin.math.max

/**
 * The listener is read when the adapter is built, because its owner's lifecycle gets an observer
 * then, and again on every payload build and view-holder creation.
 */
public class IxmeRioShortformAdapter(
    private val listener: IxmeRioShortformAdapterListener,
) : ListAdapter<IxmeRioShortformData, RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<IxmeRioShortformData>() {
        /**
         * Items match only when they are equal, so an edited copy of an item counts as a removal
         * plus an insertion.
         */
        override fun areItemsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return oldItem == newItem
        }

        /**
         * Returning true means DiffUtil never dispatches a change update for items that already
         * matched by equality.
         */
        override fun areContentsTheSame(oldItem: IxmeRioShortformData, newItem: IxmeRioShortformData): Boolean {
            return true
        }
    }
) {
    // poster and youtubeParent are non-null, so every holder layout must contain those ids or
    // construction fails; playerView and progressBar may be absent and stay null.
    public abstract inner class BasePlayerViewHolder(view: View) : BaseViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.poster)
        val playerView: IxmeRioExoPlayer? = view.findViewById(R.id.player_view)
        private val youtubeParent: ViewGroup = view.findViewById(R.id.youtube_parent)
        val progressBar: View? = view.findViewById(R.id.progress_bar)
        private var type: IxmeRioShortformCardType? = null
        private var data: IxmeRioShortformData? = null
        var youtubeView: IxmeRioShortformYoutubeView? = null
        private val exoPlayerListener = object : Player.Listener {}
        var playJob: Job? = null
    }

    // When set, this overrides listener.type for every non-empty holder created afterwards;
    // holders that already exist keep their type.
    public var customViewType: IxmeRioShortform.ViewType? = null
    // Sent as eSlSid in the payload; while null, the key is left out of the JSON.
    internal var ixmerioSessionId: String? = null
    public var startPositionMs: Long = 0
    private var hashTags: List<String>? = null
    private var tagSearchOperator: IxmeRioShortformTagSearchOperator? = null
    private var shortsCollectionId: String? = null
    private var brands: List<String>? = null
    private var skus: List<String>? = null
    private var safeAreaData: IxmeRioShortformSafeArea? = null
    private var currentSrn: String? = null
    private var previousSrn: String? = null
    // Applied to the detail web view after each URL load in showWebViewComponent.
    internal var currentMutedWhenStart: Boolean = false
    // Starts false; the observer in init sets it true on ON_STOP and back to false on ON_START.
    private val isBackgroundLiveData = MutableLiveData(false)

    init {
        // Track whether the owner is in the background
        listener.owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_START -> isBackgroundLiveData.value = false
                    Lifecycle.Event.ON_STOP -> isBackgroundLiveData.value = true
                    else -> Unit
                }
            }
        })
    }

    internal fun setHashTags(hashTags: List<String>?) {
        this.hashTags = hashTags
    }

    internal fun setTagSearchOperator(tagSearchOperator: IxmeRioShortformTagSearchOperator?) {
        this.tagSearchOperator = tagSearchOperator
    }

    internal fun setShortsCollectionId(shortsCollectionId: String?) {
        this.shortsCollectionId = shortsCollectionId
    }

    internal fun setBrand(brands: List<String>?) {
        this.brands = brands
    }

    internal fun setSkus(skus: List<String>?) {
        this.skus = skus
    }

    internal fun setSafeArea(safeArea: IxmeRioShortformSafeArea?) {
        safeAreaData = safeArea
    }

    // A new snapshot of the five filter fields is built on every read; the safe area is not part
    // of it.
    internal val settingData: IxmeRioShortformRequiredSettingData
        get() {
            return IxmeRioShortformRequiredSettingData(
                shortsCollectionId,
                hashTags,
                tagSearchOperator,
                brands,
                skus
            )
        }

    // Each view type maps to one holder class and one layout. attachToRoot is false because
    // RecyclerView adds the item view itself.
    private fun viewHolder(viewType: IxmeRioShortform.ViewType, parent: ViewGroup): RecyclerView.ViewHolder {
        return when (viewType) {
            IxmeRioShortform.ViewType.CARD_TYPE_0 -> CardType0HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type0_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.CARD_TYPE_1 -> CardType1HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type1_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.CARD_TYPE_2 -> CardType2HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_card_type2_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.VERTICAL_TYPE_0 -> VerticalType0HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type0_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.VERTICAL_TYPE_1 -> VerticalType1HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type1_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.VERTICAL_TYPE_2 -> VerticalType2HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_vertical_type2_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE_0 -> HorizontalType0HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type0_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE_1 -> HorizontalType1HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type1_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.HORIZONTAL_TYPE_2 -> HorizontalType2HolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_horizontal_type2_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.DETAIL -> DetailTypeHolderPlayer(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_detail_video_ixmerio, parent, false))
            IxmeRioShortform.ViewType.EMPTY -> EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_short_form_empty_video_ixmerio, parent, false))
        }
    }

    // A null view is ignored. A missing detail URL clears the view and returns at once. Any
    // exception inside runCatching gives null, which also clears the view; a successful run
    // returns Unit and skips the clear.
    private fun showWebViewComponent(webView: IxmeRioShortformWebView?, data: IxmeRioShortformData, position: Int) {
        webView ?: return
        runCatching {
            val baseUrl = IxmeRioNetwork.shortsConfig?.sdk?.detailUrl ?: run {
                webView.clearView()
                return
            }
            val url = Uri.parse(baseUrl).buildUpon()
                .appendShortformQueryParameter(webView.context, data, position, emptyMap())
                .toString()
            // Only load while attached to a parent
            if (webView.parent != null) {
                webView.loadUrl(url)
            }
            webView.setMuted(currentMutedWhenStart)
        }.getOrNull() ?: webView.clearView()
    }

    private fun showYoutubeComponent(webView: IxmeRioShortformYoutubeView?, data: IxmeRioShortformData, position: Int) {
        webView ?: return
        // Only cards that convert through toYoutube count, and the first one supplies youtubeId.
        // If none convert, the value is null and JSONObject.put drops the key.
        val youtubeCards = data.cards?.mapNotNull { it.toYoutube() }
        runCatching {
            // The return inside run leaves the whole function, since runCatching and run are
            // inline, so the fallback clearView below does not run a second time.
            val baseUrl = IxmeRioNetwork.shortsConfig?.sdk?.youtubeUrl ?: run {
                webView.clearView()
                return
            }
            val url = Uri.parse(baseUrl).buildUpon()
                .appendShortformQueryParameter(
                    webView.context,
                    data,
                    position,
                    mapOf("youtubeId" to youtubeCards?.firstOrNull()?.externalVideoId)
                )
                .toString()
            // Only load while attached to a parent
            if (webView.parent != null) {
                webView.loadUrl(url)
            }
        }.getOrNull() ?: webView.clearView()
    }

    private fun Uri.Builder.appendShortformQueryParameter(
        context: Context,
        data: IxmeRioShortformData,
        position: Int,
        custom: Map<String, Any?>
    ): Uri.Builder {
        // The payload is a single JSON string in one parameter; Uri.Builder percent-encodes it.
        return this.appendQueryParameter("payload", shortformJSONObject(context, data, position, custom).toString())
            .apply {
                // The referrer is added only when present and is cut to its first 1024 characters,
                // so a 3000-character referrer sends only 1024.
                listener.referrerLiveData.value?.let { referrer ->
                    appendQueryParameter("referrer", referrer.take(1024))
                }
            }
    }

    private fun shortformJSONObject(
        context: Context,
        data: IxmeRioShortformData,
        position: Int,
        custom: Map<String, Any?>
    ): JSONObject {
        // JSONObject.put with a null value removes the key, so any identity or UTM value that is
        // unset is absent from the payload rather than sent as null.
        return JSONObject().apply {
            put("ak", IxmeRioCommon.accessKey)
            put("userJWT", IxmeRioCommon.authToken)
            put("guestUid", IxmeRioCommon.guestUid)
            put("adIdentifier", IxmeRioCommon.adIdentifier)
            // The same adIdentifier value is sent under both adIdentifier and gaId.
            put("gaId", IxmeRioCommon.adIdentifier)
            put("anonId", IxmeRioCommon.anonId)
            put("ceId", IxmeRioCommon.ceId)
            put("eSlSid", ixmerioSessionId)
            put("utm_source", IxmeRioCommon.utmSource)
            put("utm_medium", IxmeRioCommon.utmMedium)
            put("utm_campaign", IxmeRioCommon.utmCampaign)
            put("utm_content", IxmeRioCommon.utmContent)
            // The nested ui object mixes the global detail-type visibility flags with the
            // listener's back-button LiveData. The back button defaults to false while that
            // LiveData has no value.
            put("ui", JSONObject().apply {
                put("bookmark", IxmeRioShortform.visibleDetailTypeData.isBookmarkVisible)
                put("shareButton", IxmeRioShortform.visibleDetailTypeData.isShareButtonVisible)
                put("commentButton", IxmeRioShortform.visibleDetailTypeData.isCommentButtonVisible)
                put("likeButton", IxmeRioShortform.visibleDetailTypeData.isLikeButtonVisible)
                put("backButton", listener.visibleBackButtonLiveData.value ?: false)
            })
            // A negative position such as RecyclerView.NO_POSITION (-1) is sent as index 0.
            put("index", max(position, 0))
            put("startId", listener.shortsCurrentIdLiveData.value)
            put("appVersion", context.getPackageInfo().versionName)
            put("sdkVersion", "1.8.2")
            // Custom fields are written last, so a custom key with the same name as a base key
            // replaces the base value.
            custom.forEach { customField ->
                put(customField.key, customField.value)
            }
        }
    }

    companion object {
        private const val CONST_INITIALIZE_DELAY_DURATION = 500L
    }

    // EMPTY is checked first so empty items always get the empty holder, even when a custom type
    // is set.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == IxmeRioShortform.ViewType.EMPTY.ordinal -> {
                this.viewHolder(IxmeRioShortform.ViewType.EMPTY, parent)
            }
            customViewType != null -> {
                this.viewHolder(customViewType!!, parent)
            }
            else -> {
                this.viewHolder(listener.type, parent)
            }

        }
    }

    // Non-empty items fall back to the base adapter's type, 0 by default, and onCreateViewHolder
    // sends them to the configured type. An item must therefore never be told apart from an empty
    // one by its view type alone if EMPTY's ordinal is also 0.
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)

        val itemViewType = when {
            item.isEmpty() -> IxmeRioShortform.ViewType.EMPTY.ordinal
            else -> super.getItemViewType(position)
        }
        return itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }
}
