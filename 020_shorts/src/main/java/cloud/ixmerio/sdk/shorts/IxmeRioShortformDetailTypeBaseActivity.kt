/*
 * Hosts a full-screen, swipeable short-form video detail screen whose concrete subclasses supply
 * the content through init(). onCreate wires a volume observer that mutes or unmutes playback, an
 * optional shared-element transition image, and a comment input dialog that talks to the feed view
 * both ways. It also registers LiveData observers that forward product, banner and lifecycle
 * events to a handler looked up from the static handlers map by session id. A static closeLiveData
 * lets any thread close every open detail screen, and onDestroy reports dismissal and removes this
 * session's handler.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioVolumeObserver
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class IxmeRioShortformDetailTypeBaseActivity : IxmeRioBaseActivity() {

    companion object {
        const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"
        /**
         * Static and shared by every instance. Keys are session ids, and insertion order matters
         * because the handler getter falls back to the last key.
         */
        internal val handlers = LinkedHashMap<String, IxmeRioShortformHandler>()
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        /**
         * Assigns the value directly only on the main looper and uses postValue from other
         * threads; each live instance observing closeLiveData then finishes itself.
         */
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.value = true
            } else {
                closeLiveData.postValue(true)
            }
        }
    }

    /**
     * Null when the launching intent carries no session id; handler lookup and removal both key on
     * this value.
     */
    internal val ixmerioSessionId by lazy { intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID) }
    /**
     * This and the next lazy view must not be read before setContentView in onCreate, or
     * findViewById returns null.
     */
    private val transitionImageView by lazy { findViewById<ImageView>(R.id.activityShortsDetailSwipeFeedTransitionImage) }
    protected val fullSwipeFeedView by lazy { findViewById<IxmeRioShortformDetailTypeView>(R.id.activityShortsDetailSwipeFeedView) }

    /**
     * Wrapped with throttleFirst on lifecycleScope, so it is tied to this activity's lifecycle; it
     * is triggered from showCommentInputLiveData.
     */
    private val showCommentInput: (Unit) -> Unit = throttleFirst(coroutineScope = lifecycleScope) { _: Unit ->
        debugIxmeRioLog("SHOW_CHAT_INPUT")
        commentInputDialog.show()
    }

    /**
     * Reached from the dialog's message callback, so text typed in the dialog is passed through
     * this throttled wrapper before the feed view sends it.
     */
    private val sendComment: (String) -> Unit = throttleFirst(coroutineScope = lifecycleScope) { message: String ->
        debugIxmeRioLog("SEND_COMMENT")
        fullSwipeFeedView.sendComment(message)
    }

    /**
     * Built lazily on first use, in onCreate when its lifecycleObserver is added. The listener
     * mirrors dialog visibility, input height and keyboard height into the feed view so it can lay
     * out around the input.
     */
    private val commentInputDialog by lazy {
        IxmeRioCommentInputDialog(
            this,
            object : IxmeRioCommentInputDialog.Listener {
                override fun getMessageCallback(): (String) -> Unit = { message: String ->
                        sendComment(message)
                    }

                override fun show() {
                    fullSwipeFeedView.shownCommentInputLiveData(true)
                }

                override fun dismiss() {
                    fullSwipeFeedView.shownCommentInputLiveData(false)
                }

                override fun onGetInputHeight(inputHeight: Int) {
                    fullSwipeFeedView.setCommentInputHeight(inputHeight)
                }

                override fun onShowKeyboard(keyboardHeight: Int) {
                    fullSwipeFeedView.setKeyboardHeight(keyboardHeight)
                }

                override fun onHideKeyboard() {
                    fullSwipeFeedView.setKeyboardHeight(0)
                }
            }
        ).apply {
            // Resets the keyboard height on every dismissal, in addition to onHideKeyboard, so the
            // feed does not keep a stale inset.
            this.setOnDismissListener {
                fullSwipeFeedView.setKeyboardHeight(0)
            }
            this.setHint(getString(R.string.ixmerio_short_form_comment_hint))
            this.setSendBtnText(getString(R.string.ixmerio_short_form_comment_send))
        }
    }
    private var volumeObserver: IxmeRioVolumeObserver? = null
    /**
     * Volume up always unmutes.
     */
    private val videoUnmutedCallback: (Unit) -> Unit = {
        fullSwipeFeedView.setMuted(false)
    }
    /**
     * Volume down mutes only once the music stream is at 0. For example, stepping from 3 to 2
     * leaves sound on, and only reaching 0 mutes.
     */
    private val videoMutedCallback: (Unit) -> Unit = {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            fullSwipeFeedView.setMuted(true)
        }
    }

    abstract fun init()

    // Falls back to the most recently registered handler when none matches this session.
    internal val handler: IxmeRioShortformHandler
        get() {
            val latestSessionId = handlers.keys.lastOrNull()
            // Recomputed on every access, so a handler registered after onCreate is picked up.
            // Example: keys "a" then "b" with session "c" resolve to b's handler; with an empty
            // map a new default IxmeRioShortformHandler is returned.
            return handlers[ixmerioSessionId] ?: handlers[latestSessionId] ?: IxmeRioShortformHandler()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_form_detail_swipe_ixmerio)
        // The soft input mode comes from the global IxmeRioShortform configuration and is applied
        // before any view is touched.
        window.setSoftInputMode(IxmeRioShortform.softInputMode.mode)

        lifecycle.addObserver(commentInputDialog.lifecycleObserver)


        // Both callbacks are throttled with a 300 ms argument because the observer can report
        // several volume changes in quick succession.
        val throttledUnmute = throttleFirst(300L, lifecycleScope, videoUnmutedCallback)
        val throttledMute = throttleFirst(300L, lifecycleScope, videoMutedCallback)
        IxmeRioVolumeObserver(
            context = this,
            volumeUpCallback = {
                throttledUnmute.invoke(Unit)
            },
            volumeDownCallback = {
                throttledMute.invoke(Unit)
            }
        ).apply {
            // Watches all of Settings.System, descendants included, to detect volume changes. The
            // observer is kept in volumeObserver so onDestroy can unregister it.
            contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                this
            )
            volumeObserver = this
        }
        val transitionBitmap = IxmeRioShortform.transitionBitmap
        // Without a preview bitmap there is no shared-element animation, so content starts at once
        // and the transition name is cleared.
        if (transitionBitmap == null) {
            init()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = null
            }
            fullSwipeFeedView.setBackgroundColor(Color.BLACK)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
            }
            transitionImageView.visibility = View.VISIBLE
            // Tablets always fit-center; phones follow the configured resize mode, with FIT mapped
            // to FIT_CENTER and anything else to CENTER_CROP. The Glide transform below mirrors
            // the same choice so the preview matches.
            transitionImageView.scaleType = if (this@IxmeRioShortformDetailTypeBaseActivity.isTablet()) {
                ImageView.ScaleType.FIT_CENTER
            } else {
                when (IxmeRioShortform.resizeMode) {
                    IxmeRioResizeMode.FIT -> ImageView.ScaleType.FIT_CENTER
                    else -> ImageView.ScaleType.CENTER_CROP
                }
            }
            Glide.with(this)
                .load(transitionBitmap)
                .let { requestBuilder ->
                    if (this@IxmeRioShortformDetailTypeBaseActivity.isTablet()) {
                        requestBuilder.optionalFitCenter()
                    } else {
                        when (IxmeRioShortform.resizeMode) {
                            IxmeRioResizeMode.FIT -> requestBuilder.optionalFitCenter()
                            else -> requestBuilder.optionalCenterCrop()
                        }
                    }
                }.into(transitionImageView)

            // Cleared so a later launch does not reuse this bitmap.
            IxmeRioShortform.transitionBitmap = null
            // Delays init by 100 ms and clears the transition name and sets the black background
            // 600 ms after that, about 700 ms after onCreate.
            lifecycleScope.launch {
                delay(100)
                init()
                delay(600)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    transitionImageView.transitionName = null
                }
                fullSwipeFeedView.setBackgroundColor(Color.BLACK)
            }
        }

        // Hides the preview 200 ms after the first video reports it is ready.
        fullSwipeFeedView.setVideoInitializedListener {
            lifecycleScope.launch {
                delay(200)
                transitionImageView.visibility = View.GONE
            }
        }

        // White is treated as "leave unchanged", so a configured white bar color is never applied;
        // colors are set only on Lollipop and later.
        if (IxmeRioShortform.systemBarColorData.statusBarColor != Color.WHITE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = IxmeRioShortform.systemBarColorData.statusBarColor
            }
        }
        if (IxmeRioShortform.systemBarColorData.navigationBarColor != Color.WHITE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = IxmeRioShortform.systemBarColorData.navigationBarColor
            }
        }

        fullSwipeFeedView.isVisibleBackButton = true
        // Proxy that forwards each callback through the handler getter, so the feed view always
        // reaches whichever handler matches this session at call time.
        fullSwipeFeedView.handler = (object : IxmeRioShortformHandler() {
            override fun onError(context: Context, error: IxmeRioCommonError) {
                this@IxmeRioShortformDetailTypeBaseActivity.handler.onError(context, error)
            }

            override fun getOnClickProductListener(): IxmeRioShortformProductListener? {
                return this@IxmeRioShortformDetailTypeBaseActivity.handler.getOnClickProductListener()
            }

            override fun getOnClickBannerListener(): IxmeRioShortformUrlListener? {
                return this@IxmeRioShortformDetailTypeBaseActivity.handler.getOnClickBannerListener()
            }

            override fun onShare(context: Context, data: IxmeRioShortformShareData) {
                this@IxmeRioShortformDetailTypeBaseActivity.handler.onShare(context, data)
            }

            override fun onShare(context: Context, url: String) {
                this@IxmeRioShortformDetailTypeBaseActivity.handler.onShare(context, url)
            }

            override fun onEvent(context: Context, messenger: IxmeRioShortformMessageListener?, command: String, payload: Map<String, Any?>) {
                this@IxmeRioShortformDetailTypeBaseActivity.handler.onEvent(context, messenger, command, payload)
            }

            override fun onShortsAttached(data: IxmeRioShortformData) {
                this@IxmeRioShortformDetailTypeBaseActivity.handler.onShortsAttached(data)
            }

            override fun onShortsDetached(data: IxmeRioShortformData) {
                this@IxmeRioShortformDetailTypeBaseActivity.handler.onShortsDetached(data)
            }
        })
        // On each successful load, notifies the handler and the bridge that the player is shown,
        // using the first item's srn. That srn is null when the list is empty, and an empty list
        // also hides the preview because there is nothing to display.
        fullSwipeFeedView.getInitializeSuccessLiveData().observe(this@IxmeRioShortformDetailTypeBaseActivity) {
            handler.onEvent(
                context = this,
                messenger = null,
                command = "DETAIL_ON_PLAYER_SHOW",
                payload = IxmeRioShortformMessageEmpty().toMap()
            )
            IxmeRioShortformBridgeInterface.sendMessage(
                message = IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
                payload = IxmeRioShortformMessagePlayerShown(
                    srn = it.shortsList?.getOrNull(0)?.srn,
                    isShown = true
                )
            )
            if (it.shortsList.isNullOrEmpty()) {
                transitionImageView.visibility = View.GONE
            }
        }
        // A load error closes the screen.
        fullSwipeFeedView.getInitializeErrorLiveData().observe(this@IxmeRioShortformDetailTypeBaseActivity) {
            finish()
        }
        // Registers on the shared closeLiveData with a 50 ms delay argument.
        closeLiveData.observeForStatic(
            owner = this@IxmeRioShortformDetailTypeBaseActivity,
            delayMillis = 50
        ){
            finish()
        }
        fullSwipeFeedView.showCommentInputLiveData.observe(this@IxmeRioShortformDetailTypeBaseActivity) { shouldShow ->
            if(shouldShow == true){
                showCommentInput(Unit)
            }
        }
        // Any non-null value, including false, requests focus.
        fullSwipeFeedView.focusCommentInputLiveData.observe(this@IxmeRioShortformDetailTypeBaseActivity) { shouldShow ->
            if (shouldShow != null) {
                commentInputDialog.requestFocus()
            }
        }
        fullSwipeFeedView.writeCommentLiveData.observe(this@IxmeRioShortformDetailTypeBaseActivity) {
            if (it != null) {
                commentInputDialog.clear()
            }
        }
        // The pair's first value is passed through and its second is the payload; nothing happens
        // when the pair, its second value or the handler's listener is null. The banner observer
        // below follows the same rule.
        fullSwipeFeedView.productDataLiveData.observe(this@IxmeRioShortformDetailTypeBaseActivity) { data ->
            if(data == null) return@observe
            handler.getOnClickProductListener()?.let{  listener ->
                data.second?.let{  productData ->
                    listener.onClick(this, data.first, productData)
                }
            }
        }
        fullSwipeFeedView.bannerDataLiveData.observe(this@IxmeRioShortformDetailTypeBaseActivity) { data ->
            if(data == null) return@observe
            handler.getOnClickBannerListener()?.let{  listener ->
                data.second?.let{  url ->
                    listener.onClick(this, data.first, url)
                }
            }
        }
        // Called before the recreation check, so a recreated instance still pairs handler.onCreate
        // with the handler.onDestroy call in onDestroy.
        handler.onCreate()
        // A recreated detail screen is closed instead of being restored.
        if(savedInstanceState != null){
            finish()
            return
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports dismissal with the srn at the current index; getOrNull yields a null srn when
        // the list is empty or the index is out of range.
        handler.onEvent(this, null, "DETAIL_ON_PLAYER_DISMISS", IxmeRioShortformMessageEmpty().toMap())
        handler.onDestroy()
        IxmeRioShortformBridgeInterface.sendMessage(
            message = IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
            payload = IxmeRioShortformMessagePlayerShown(
                srn = fullSwipeFeedView.getShortsList().getOrNull(fullSwipeFeedView.getCurrentIndex())?.srn,
                isShown = false
            )
        )
        // Drops this session's handler from the static map so later getter fallbacks no longer
        // resolve to it.
        ixmerioSessionId?.run { handlers.remove(this) }
        volumeObserver?.let(contentResolver::unregisterContentObserver)
    }

    override fun onBackPressed() {
        // With no content, back closes the activity normally; otherwise the feed view handles
        // back.
        if (fullSwipeFeedView.getShortsList().isEmpty()) {
            super.onBackPressed()
        } else {
            fullSwipeFeedView.onBackPressed()
        }
    }
}
