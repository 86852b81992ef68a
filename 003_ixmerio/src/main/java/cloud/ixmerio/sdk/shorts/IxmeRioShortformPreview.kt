/*
 * A ConstraintLayout that plays a muted, corner-clipped video preview of shortform items and
 * reports what it shows to IxmeRioShortformBridgeObserver. start() stores the (id, url) pairs and
 * the poster, then prepares and plays the URLs; retry() replays the same stored list whenever the
 * player reports an error. The player listener, the lifecycle observer and the close button all
 * share playerView: ON_START reattaches the listener and plays, ON_STOP detaches it and pauses,
 * and ON_DESTROY or a close click calls release(). The companion turns shortform data into a popup
 * by inflating a wrapper layout, filling shortsList and handing the URLs and callbacks to
 * IxmeRioBasePreview.innerShowPopup.
 */
package cloud.ixmerio.sdk.shorts

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.emptyIxmeRioLog
import cloud.ixmerio.sdk.exoplayer.IxmeRioBasePreview
import cloud.ixmerio.sdk.exoplayer.IxmeRioExoPlayer
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformLandingData
import com.bumptech.glide.Glide
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@Keep
@SuppressLint("ClickableViewAccessibility")
class IxmeRioShortformPreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Inflated on first access with this view as parent. Every child lookup below goes through it,
     * and init() touches the children, so inflation always happens during construction.
     */
    private val view: View by lazy {
        createPreviewView(context, this)
    }
    private val previewParent : ConstraintLayout by lazy {
        view.findViewById(R.id.viewShortsPreviewParent)
    }
    internal val playerView: IxmeRioExoPlayer by lazy {
        view.findViewById(R.id.viewShortsPreviewVideo)
    }
    private val posterImageView: ImageView by lazy {
        view.findViewById(R.id.viewShortsPreviewPoster)
    }
    private val transitionImageView: ImageView by lazy {
        view.findViewById(R.id.viewShortsPreviewTransitionImageView)
    }

    internal val backgroundTopDim: View by lazy {
        view.findViewById(R.id.viewShortsBackgroundTopDim)
    }

    internal val closeButton: ImageView by lazy {
        view.findViewById(R.id.viewShortsCloseButton)
    }

    /**
     * Filled only by the companion showPopup. Messages look up the item whose srn matches the
     * stream pair at playerView.currentMediaItemIndex, so an empty list or an out-of-range index
     * yields null rather than throwing.
     */
    private val shortsList: MutableList<IxmeRioShortformData> = mutableListOf()
    /**
     * Kotlin runs initializers in declaration order, so the properties declared below this block
     * are not yet set when init() runs. init() must not read them directly, and the lambdas it
     * registers only read them later.
     */
    init {
        init()
    }

    private fun init() {
        // transitionName exists only from API 21, so older devices get no shared-element name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            transitionImageView.transitionName = context.getString(R.string.ixmerio_transition_preview)
        }
        // The player starts muted, but no listener is attached here. Events arrive only after
        // initializePlayer() or an ON_START.
        playerView.initializePlayer(true)
        playerView.setVolume(0f)
        setCornerRounded(playerView)
        setCornerRounded(posterImageView)
        setCornerRounded(transitionImageView)
        closeButton.setOnClickListener{
            // The message carries the item shown at click time, or null if none, and is sent
            // before release() tears the player down.
            IxmeRioShortformBridgeObserver.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_CLICK_SHORTFORM_PREVIEW_CLOSE,
                IxmeRioShortformMessageOnClickShortformPreviewClose(
                    currentShortform(),
                )
            )
            release()
        }

        (context as? LifecycleOwner)?.lifecycleScope?.launch{
            viewTreeObserver.addOnGlobalLayoutListener(
                createGlobalLayoutListener(this@IxmeRioShortformPreview)
            )
        }
    }
    /**
     * Pairs are (item id, video URL) as built by the companion. Only the URL half is ever given to
     * the player.
     */
    private val previewStreamUrls: MutableList<Pair<String, String>> = mutableListOf()
    private val playerListener = object: IxmeRioExoPlayer.Listener {
        override fun onVideoSizeChanged(width: Int, height: Int) {
        }

        override fun onSurfaceSizeChanged(width: Int, height: Int) {
        }

        override fun onRenderedFirstFrame() {
            // Evaluated on every first frame, so a later useCloseButton() call takes effect on the
            // next media that renders.
            if(canUseCloseButton){
                backgroundTopDim.visibility = View.VISIBLE
            }else{
                backgroundTopDim.visibility = View.GONE
            }
        }

        override fun onPlaybackStateChanged(state: IxmeRioExoPlayer.State) {

            // Only STATE_ENDED is acted on. The handler is skipped entirely when the context is
            // not a LifecycleOwner.
            if(state == IxmeRioExoPlayer.State.STATE_ENDED){
                (context as? LifecycleOwner)?.lifecycleScope?.launch {
                    this@IxmeRioShortformPreview.onPlaybackEnded(this@IxmeRioShortformPreview)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {

        }

        override fun onPlayerError(error: IxmeRioExoPlayer.PlayerException) {
            // Any player error re-prepares the whole stored list from its first URL and plays
            // again, and each further error repeats this.
            retry()
        }

        override fun onPlayWhenReadyChanged(
            playWhenReady: Boolean, reason: IxmeRioExoPlayer.PlayWhenReadyChangeReason
        ) {

        }

        override fun onMetadata(metadata: JSONObject?) {

        }

        override fun onMediaItemTransition(uri: Uri?) {
            // Fires per item change, announcing the item behind the player's current stream (null
            // when no stored stream or item matches).
            IxmeRioShortformBridgeObserver.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_SHORTFORM_PREVIEW_SHOWN,
                IxmeRioShortformMessageOnShortformPreviewShown(
                    currentShortform()
                )
            )
        }
    }

    private fun currentShortform(): IxmeRioShortformData? {
        val srn = previewStreamUrls.getOrNull(playerView.currentMediaItemIndex)?.first ?: return null
        return shortsList.firstOrNull { it.srn == srn }
    }
    private fun addPlayerListener() {
        playerView.addListener(playerListener)
    }
    private fun clearPlayerListener() {
        playerView.clearListener()
    }
    @Keep
    fun interface OnCloseListener{
        fun onClosed(shortformPreview: IxmeRioShortformPreview)
    }

    /**
     * Backing field, so callers can read the listener but set it only through setOnCloseListener.
     */
    private var _onCloseListener : OnCloseListener? = null

    val onCloseListener : OnCloseListener?
        get() = _onCloseListener

    fun setOnCloseListener(onCloseListener: OnCloseListener) {
        _onCloseListener = onCloseListener
    }

    private fun setCornerRounded(target: View){
        // Outline clipping needs API 21; below that the corners stay square.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            target.outlineProvider = cornerRoundOutlineProvider()
            target.clipToOutline = true
        }
    }
    @JvmOverloads
    fun start(videoUrls: List<Pair<String, String>>, posterUrl: String?, transitionUrl: String? = null) {
        // An empty list only logs and returns, leaving the previous URLs, poster and player
        // untouched.
        if(videoUrls.isEmpty()){
            emptyIxmeRioLog(context,"videoUrl")
            return
        }
        previewStreamUrls.clear()
        previewStreamUrls.addAll(videoUrls)

        // The same poster goes into both image views, so the transition image matches the poster.
        // A null posterUrl leaves both views unchanged.
        posterUrl?.let{
            Glide.with(this).load(it).into(posterImageView)
            Glide.with(this).load(it).into(transitionImageView)
        }

        initializePlayer()
        // The player receives only the URL halves; e.g. [("s1","u1"),("s2","u2")] becomes
        // ["u1","u2"].
        playerView.prepareVideos(videoUrls.map { it.second })
        playerView.playVideo()
    }

    private fun retry(){
        debugIxmeRioLog("retry : previewStreamUrl=$previewStreamUrls")
        playerView.prepareVideos(previewStreamUrls.map{ it.second })
        playerView.playVideo()
    }

    fun getTransitionView(): View{
        return transitionImageView
    }

    fun getCurrentBitmap(): Bitmap?{
        return try {
            // Reads the TextureView frame on a new cached pool and blocks on get(). The frame also
            // becomes the poster image. It returns null when the surface is not a TextureView or
            // when any exception is thrown.
            Executors.newCachedThreadPool().submit(Callable {
                (playerView.videoSurfaceView as? TextureView)?.bitmap
            }).get().also {
                posterImageView.setImageBitmap(it)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun getDimensionRatio(): String?{
        // Null when the parent's params are not ConstraintLayout.LayoutParams; otherwise it is the
        // ratio string set on the layout.
        return (previewParent.layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio
    }

    /**
     * Re-initializes and mutes the player, then attaches playerListener so player events reach
     * this view.
     */
    fun initializePlayer() {
        playerView.initializePlayer(true)
        playerView.setVolume(0f)
        addPlayerListener()
    }
    fun setLifecycleObserver(owner: LifecycleOwner){
        // Removing first means repeated calls with the same owner leave a single registration.
        owner.lifecycle.removeObserver(observer)
        owner.lifecycle.addObserver(observer)
    }

    private val observer = LifecycleEventObserver { _, event ->
        when(event){
            // Listener is reattached before play() so the events from resuming are handled.
            Lifecycle.Event.ON_START -> {
                addPlayerListener()
                play()
            }
            Lifecycle.Event.ON_STOP -> {
                // Listener is detached before pause(), so pausing produces no callbacks here.
                clearPlayerListener()
                pause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                release()
            }
            // The remaining events are listed only to keep the when exhaustive and do nothing.
            Lifecycle.Event.ON_ANY -> {}
            Lifecycle.Event.ON_CREATE -> {}
            Lifecycle.Event.ON_RESUME -> {}
            Lifecycle.Event.ON_PAUSE -> {}

        }
    }
    fun play() {
        playerView.playVideo()
    }
    fun pause() {
        playerView.pauseVideo()
    }
    fun release() {
        // The close listener and hiding run in the releasePlayer callback, so they happen only
        // after the player reports release.
        playerView.releasePlayer{
            onCloseListener?.onClosed(this)
            playerView.visibility = View.GONE
        }
    }

    /**
     * Read by onRenderedFirstFrame to choose whether the top dim is shown.
     */
    private var canUseCloseButton = false
    fun useCloseButton(canUseCloseButton: Boolean){
        this.canUseCloseButton = canUseCloseButton
        (context as? LifecycleOwner)?.lifecycleScope?.launch{
            // Adds a new layout listener on every call, under the same LifecycleOwner condition as
            // init().
            viewTreeObserver.addOnGlobalLayoutListener(
                createUseCloseButtonListener(this@IxmeRioShortformPreview, canUseCloseButton)
            )
        }
    }
    override fun setOnClickListener(listener: OnClickListener?) {
        // Always installs a non-null handler, so even a null listener leaves the view clickable,
        // with clicks doing nothing.
        super.setOnClickListener {
            listener?.onClick(it)
        }
    }

    companion object {
        @JvmStatic
        fun showPopup(data : IxmeRioShortformPreviewData){
            // marginTop and marginBottom are passed in both the margin and the padding slots.
            showPopup(
                data.activity,
                data.data,
                data.height,
                data.width,
                data.marginTop,
                data.marginBottom,
                data.marginTop,
                data.marginBottom,
                data.isAutoClosed,
                data.canTransition,
                data.canVibrated,
                data.useCloseButton,
                data.enabledSwipeOut,
                data.position,
                data.referrer,
                data.onClickListener
            )
        }
        internal fun showPopup(
            activity: Activity,
            data: IxmeRioShortformLandingData?,
            referrer:String? = null,
            listener: View.OnClickListener? = null,
        ){
            // Without an access key the call returns silently. The three flags are fixed to true
            // for this path.
            val accessKey = IxmeRioCommon.accessKey ?: return
            val isAutoClosed = true
            val canTransition  = true
            val canVibrated = true
            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
               launchShortformPopup(activity, accessKey, data, isAutoClosed, canTransition, canVibrated, referrer, listener)
            }
        }
        private fun showPopup(
            activity: Activity,
            list : List<IxmeRioShortformData>?,
            @IntRange(1) height: Int,
            @IntRange(1) width: Int,
            marginTop: Int,
            marginBottom: Int,
            paddingTop: Int,
            paddingBottom: Int,
            isAutoClosed: Boolean = true,
            canTransition  : Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = true,
            enabledSwipeOut: Boolean = true,
            type: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            referrer:String? = null,
            listener: View.OnClickListener? = null,
        ) {
            val layoutInflater =  activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent; innerShowPopup receives this view to place.
            val view  = layoutInflater.inflate(R.layout.view_short_form_preview_wrapper_ixmerio, null)
            // Nullable because the lookup can fail, and every later use is null-safe.
            val viewShortsPreview : IxmeRioShortformPreview? = view.findViewById(R.id.viewShortsPreview)
            // Each card with a preview URL becomes (srn, url). Items with null cards are dropped.
            // E.g. A(srn "s1", cards [u1, null]) and B(cards null) give [("s1","u1")].
            val streamDataList = list?.mapNotNull{ data ->
                data.cards?.mapNotNull{
                    it.previewVideoUrl
                }?.map {
                    Pair(data.srn, it)
                }
            }?.flatten() ?: listOf()
            // The thumbnail comes only from the first card of the first item.
            val thumbnailData = list?.firstOrNull()?.cards?.firstOrNull()?.screenshotUrl
            viewShortsPreview?.shortsList?.clear()
            // Holds every item, including those that contributed no URL to streamDataList.
            viewShortsPreview?.shortsList?.addAll(list ?: listOf())
            // Only the URL halves are passed for playback, while the full pairs and sizing values
            // go to the popup callbacks built around viewShortsPreview.
            IxmeRioBasePreview.innerShowPopup(
                activity,
                height,
                width,
                streamDataList.map { it.second },
                marginTop,
                marginBottom,
                paddingTop,
                paddingBottom,
                isAutoClosed,
                canVibrated,
                enabledSwipeOut,
                type,
                listener,
                view,
                popupCallback3(viewShortsPreview, useCloseButton, streamDataList, thumbnailData, referrer, width, height, type, paddingTop, activity, marginTop, view, paddingBottom, marginBottom),
                popupCallback4(viewShortsPreview),
                popupCallback5(viewShortsPreview),
                popupCallback6(list, viewShortsPreview, canTransition, activity),
                popupCallback7(list, viewShortsPreview)
            )
        }
        @JvmStatic
        fun hidePopup(){
            // Delegates entirely to the shared base preview, independent of any instance.
            IxmeRioBasePreview.innerHidePopup()
        }
    }

}
