/*
 * Hosts a full-screen short-form player: it inflates a swipe feed view, optionally shows a
 * transition image from a bitmap left in IxmeRioShortform, and then runs the subclass's init().
 * Feed callbacks go through a proxy to a handler looked up in a static map by session id. A
 * comment input dialog is wired to the feed in both directions, through the dialog's listener and
 * the feed's LiveData observers. A static close LiveData lets code on any thread ask open
 * instances to close. On destroy, the activity reports the dismissal and removes its handler
 * entry.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCollectionResponse
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class IxmeRioShortformDetailTypeBaseActivity: IxmeRioBaseActivity() {
    companion object {
        /**
         * Shared by all instances and kept in insertion order, because the handler getter falls
         * back to the last inserted key when this session has no entry.
         */
        internal val handlers = LinkedHashMap<String, IxmeRioShortformHandler>()
        /**
         * Lives in the companion, so one signal reaches every instance observing it through
         * observeForStatic.
         */
        private val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        const val EXTRA_IXMERIO_SESSION_ID = "extra_ixmerio_session_id"
        /**
         * setValue may only be called on the main thread, so calls from other threads use
         * postValue, which delivers on the main thread later.
         */
        fun finish() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                closeLiveData.setValue(true)
            } else {
                closeLiveData.postValue(true)
            }
        }
    }



    /**
     * Null when the intent carries no extra; the handler lookup then misses and falls back.
     */
    internal val ixmerioSessionId by lazy {
        intent.getStringExtra(EXTRA_IXMERIO_SESSION_ID)
    }

    private val transitionImageView by lazy {
        findViewById<ImageView>(R.id.activityShortsDetailSwipeFeedTransitionImage)
    }

    protected val fullSwipeFeedView by lazy {
        findViewById<IxmeRioShortformDetailTypeView>(R.id.activityShortsDetailSwipeFeedView)
    }

    abstract fun init()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_form_detail_swipe_ixmerio)
        window.setSoftInputMode(IxmeRioShortform.softInputMode.mode)

        // Reading commentInputDialog here forces its lazy creation, after setContentView, so the
        // feed view it refers to can be found.
        lifecycle.addObserver(commentInputDialog.lifecycleObserver)
        IxmeRioShortform.transitionBitmap?.let { bitmap ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
            }
            transitionImageView.visibility = View.VISIBLE
            // Tablets always use FIT_CENTER; on phones only IxmeRioResizeMode.FIT gives FIT_CENTER
            // and every other mode gives CENTER_CROP. The Glide transform below is chosen the same
            // way so the two stay consistent.
            transitionImageView.scaleType = if (isTablet()) {
                ImageView.ScaleType.FIT_CENTER
            } else {
                when(IxmeRioShortform.resizeMode) {
                    IxmeRioResizeMode.FIT -> ImageView.ScaleType.FIT_CENTER
                    else -> ImageView.ScaleType.CENTER_CROP
                }
            }
            Glide.with(this)
                .load(bitmap)
                .run {
                    if (isTablet()) {
                        optionalFitCenter()
                    } else {
                        when(IxmeRioShortform.resizeMode) {
                            IxmeRioResizeMode.FIT -> optionalFitCenter()
                            else -> optionalCenterCrop()
                        }
                    }
                }
                .into(transitionImageView)
            // Cleared so a later opening without a new bitmap takes the direct path below instead
            // of reusing this one.
            IxmeRioShortform.transitionBitmap = null
            // Lets the transition start before init() builds the feed, so init runs about 100 ms
            // after launch. The transition name is cleared and the black background appears about
            // 600 ms later, roughly 700 ms in total.
            lifecycleScope.launch {
                delay(100)
                init()
                delay(600)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this@IxmeRioShortformDetailTypeBaseActivity.transitionImageView.transitionName = null
                }
                fullSwipeFeedView.setBackgroundColor(Color.BLACK)
            }
        } ?: run {
            // With no bitmap there is no transition to wait for, so setup happens at once.
            init()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.transitionImageView.transitionName = null
            }
            fullSwipeFeedView.setBackgroundColor(Color.BLACK)
        }

        // The transition image is removed 200 ms after the first video initializes, so it covers
        // the feed until playback can show.
        fullSwipeFeedView.setVideoInitializedListener {
            lifecycleScope.launch {
                delay(200)
                transitionImageView.visibility = View.GONE
            }
        }


        // -1 means no color was configured, and the window keeps its theme color.
        if (IxmeRioShortform.systemBarColorData.statusBarColor != -1
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = IxmeRioShortform.systemBarColorData.statusBarColor
        }
        if (IxmeRioShortform.systemBarColorData.navigationBarColor != -1
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = IxmeRioShortform.systemBarColorData.navigationBarColor
        }

        fullSwipeFeedView.setVisibleBackButton(true)
        // Each override reads the handler getter at call time, so callbacks reach whatever handler
        // is registered for the session at that moment.
        fullSwipeFeedView.setHandler(object : IxmeRioShortformHandler() {
            override val onClickProductListener: IxmeRioShortformProductListener?
                get() = handler.onClickProductListener

            override val onClickBannerListener: IxmeRioShortformUrlListener?
                get() = handler.onClickBannerListener


            override fun onError(context: Context, error: IxmeRioCommonError) {
                handler.onError(context, error)
            }
            override fun onShare(context: Context, data: IxmeRioShortformShareData) {
                handler.onShare(context, data)
            }

            override fun onShare(context: Context, url: String) {
                handler.onShare(context, url)
            }

            override fun onEvent(context: Context, messenger: IxmeRioShortformMessageListener?, command: String, payload: Map<String, Any?>) {
                handler.onEvent(context, messenger, command, payload)
            }

            override fun onShortsAttached(data: IxmeRioShortformData) {
                handler.onShortsAttached(data)
            }

            override fun onShortsDetached(data: IxmeRioShortformData) {
                handler.onShortsDetached(data)
            }
        })

        // On a successful load, the handler gets DETAIL_ON_PLAYER_SHOW and the bridge gets the
        // first item's srn (null if the list is empty). An empty list hides the image now, because
        // no video will initialize to hide it.
        fullSwipeFeedView.initializeSuccessLiveData.observe(this) { response ->
            handler.onEvent(this, null, "DETAIL_ON_PLAYER_SHOW", IxmeRioShortformMessageEmpty().toMap())
            IxmeRioShortformBridgeInterface.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN, IxmeRioShortformMessagePlayerShown(response.shortsList?.firstOrNull()?.srn, true))
            if (response.shortsList.isNullOrEmpty()) {
                transitionImageView.visibility = View.GONE
            }
        }

        // A failed load closes the screen instead of leaving an empty player.
        fullSwipeFeedView.initializeErrorLiveData.observe(this) {
            finish()
        }

        closeLiveData.observeForStatic(this, 50) {
            finish()
        }

        // Only an explicit true opens the dialog; false or null is ignored.
        fullSwipeFeedView.showCommentInputLiveData.observe(this) {
            if (it == true) {
                showCommentInput(Unit)
            }
        }

        fullSwipeFeedView.focusCommentInputLiveData.observe(this) {
            if (it != null) {
                commentInputDialog.requestFocus()
            }
        }
        fullSwipeFeedView.writeCommentLiveData.observe(this) {
            if (it != null) {
                commentInputDialog.clear()
            }
        }
        // Runs after every observer is registered.
        handler.onCreate()

        // A restored instance still runs all of the setup above and then finishes right away.
        if (savedInstanceState != null) {
            finish()
            return
        }
    }

    // Handler of this session, else the most recently registered one, else a default one
    internal val handler: IxmeRioShortformHandler
        get() {
            // Example: if the map holds "a" then "b" and this session is "c", the handler for "b"
            // is used; an empty map gives a fresh default handler.
            val lastHandlerKey = handlers.keys.lastOrNull()
            return handlers[ixmerioSessionId] ?: (lastHandlerKey?.let { handlers[it] }) ?: IxmeRioShortformHandler()
        }

    /**
     * The handler is read before its entry is removed at the end, so the dismiss event and
     * onDestroy reach this session's handler. The srn comes from the current index, and getOrNull
     * makes it null when the index is outside the list.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.onEvent(this, null, "DETAIL_ON_PLAYER_DISMISS", IxmeRioShortformMessageEmpty().toMap())
        handler.onDestroy()
        val message = IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN
        val payload = IxmeRioShortformMessagePlayerShown(fullSwipeFeedView.getShortsList().getOrNull(fullSwipeFeedView.currentIndex)?.srn, false)
        IxmeRioShortformBridgeInterface.sendMessage(message, payload)
        handlers.remove(ixmerioSessionId)
    }

    override fun onBackPressed() {
        // With no shorts loaded there is nothing for the feed to handle, so the system back
        // behavior runs; otherwise the feed decides.
        if (fullSwipeFeedView.getShortsList().isEmpty()) {
            super.onBackPressed()
        } else {
            fullSwipeFeedView.onBackPressed()

        }
    }


    /**
     * Repeated show requests are passed through throttleFirst on lifecycleScope before the dialog
     * is shown.
     */
    private val showCommentInput: (Unit) -> Unit = throttleFirst(scope = lifecycleScope, action = { unit: Unit ->
        debugIxmeRioLog("SHOW_CHAT_INPUT")
        commentInputDialog.show()
    })

    /**
     * Comment sends go through the same throttleFirst wrapping before reaching the feed.
     */
    private val sendComment: (String) -> Unit = throttleFirst(scope = lifecycleScope, action = { comment: String ->
        debugIxmeRioLog("SEND_COMMENT")
        fullSwipeFeedView.sendComment(comment)
    })

    private val commentInputDialog by lazy {
        // The listener tells the feed whether the input is shown and passes it the input and
        // keyboard heights, so the feed can lay itself out around the dialog.
        IxmeRioCommentInputDialog(this, object : IxmeRioCommentInputDialog.Listener {
            override val messageCallback: ((String) -> Unit)
                get() = { message -> sendComment(message) }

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
        }).apply {
            // Dismissing also resets the keyboard height to 0, in case no hide-keyboard callback
            // arrives.
            setOnDismissListener {
                fullSwipeFeedView.setKeyboardHeight(0)
            }
            setHint(getString(R.string.ixmerio_short_form_comment_hint))
            setSendBtnText(getString(R.string.ixmerio_short_form_comment_send))
        }
    }

}
