/*
 * Hosts a full-screen shortform feed view, started through the companion helpers that pack the
 * landing data, a preview flag and a referrer into the intent. On create it shows any pending
 * transition bitmap, submits the landing data to the feed view and wires the static bridge
 * observer streams (pause, mute, seek, swipe, comment input, close) into that view. Comment text
 * goes from the input dialog through MessageCallback to the throttled sendComment and then to the
 * feed view. On destroy it reports the current shortform as hidden and, when opened from a
 * preview, asks the web side to show the preview again.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.response.IxmeRioShortformRequiredLandingData
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioShortformFullTypeActivity : IxmeRioBaseActivity() {

    companion object {

        private const val EXTRA_LANDING_DATA = "extra_landing_data"
        private const val EXTRA_IS_ENTER_PREVIEW = "extra_is_enter_preview"
        private const val EXTRA_REFERRER_DATA = "extra_referrer_data"
        /**
         * Opens the feed with no shortform id and no landing URL, so the landing data carries two
         * nulls.
         */
        fun intent(
            context: Context,
        ): Intent = intent(context, null, null)

        /**
         * FLAG_ACTIVITY_NEW_TASK allows a start from a non-activity context, and CLEAR_TOP removes
         * activities stacked above an existing instance of this screen.
         */
        fun intent(
            context: Context,
            srn: String?,
            landingUrl: String?,
            isEnterPreview: Boolean = false,
            referrer: String? = null
        ): Intent =
            Intent(context, IxmeRioShortformFullTypeActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_LANDING_DATA, IxmeRioShortformRequiredLandingData(srn, landingUrl))
                .putExtra(EXTRA_IS_ENTER_PREVIEW, isEnterPreview)
                .putExtra(EXTRA_REFERRER_DATA, referrer)


        fun startActivity(
            context: Context,
            srn: String?,
            landingUrl: String?,
            isEnterPreview: Boolean = false,
            referrer: String? = null
        ) {
            // The shared transition options are used for one launch only and then reset, so a
            // later launch without a preview starts with no transition animation.
            if (IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation != null) {
                context.startActivity(intent(context, srn, landingUrl, isEnterPreview, referrer), IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation!!.toBundle())
                IxmeRioShortform.activityOptionsCompatForPreviewTransitionAnimation = null
            } else {
                context.startActivity(intent(context, srn, landingUrl, isEnterPreview, referrer))
            }
        }

        /**
         * Finishes indirectly: setting close to true reaches the close observer registered in
         * onCreate, which calls finish on the running instance.
         */
        fun finish() {
            IxmeRioShortformBridgeObserver.close.value = true
        }
    }

    private val transitionImageView by lazy {
        findViewById<ImageView>(R.id.activityShortsFullSwipeFeedTransitionImage)
    }

    internal val fullSwipeFeedView: IxmeRioShortformFullTypeView by lazy {
        findViewById(R.id.activityShortsFullSwipeFeedView)
    }

    /**
     * Wrapped with throttleFirst on lifecycleScope, so a burst of show requests from the bridge is
     * run through the throttle before the dialog opens.
     */
    private val showCommentInput: (Unit) -> Unit = throttleFirst<Unit>(
        coroutineScope = lifecycleScope
    ) {
        debugIxmeRioLog("SHOW_CHAT_INPUT")
        commentInputDialog.show()
    }

    /**
     * Internal so MessageCallback can call it, which makes this the end of the dialog's send path
     * before the text reaches the feed view.
     */
    internal val sendComment: (String) -> Unit = throttleFirst<String>(
        coroutineScope = lifecycleScope,
    ) { message ->
        debugIxmeRioLog("SEND_COMMENT")
        fullSwipeFeedView.sendComment(message)
    }

    /**
     * Lazy, so it is built on first use, which comes in onCreate once the activity is attached.
     * When the dialog is dismissed the keyboard height is reset to 0, so the feed drops any offset
     * it applied for the keyboard.
     */
    private val commentInputDialog: IxmeRioCommentInputDialog by lazy {
        IxmeRioCommentInputDialog(this, object : IxmeRioCommentInputDialog.Listener {
            override fun getMessageCallback(): (String) -> Unit = MessageCallback(this@IxmeRioShortformFullTypeActivity)
            override fun show() {}
            override fun dismiss() {}
            override fun onGetInputHeight(inputHeight: Int) {}
            override fun onShowKeyboard(keyboardHeight: Int) {}
            override fun onHideKeyboard() {}
        }).apply {
            setOnDismissListener {
                fullSwipeFeedView.setKeyboardHeight(0)
            }
            setHint(this@IxmeRioShortformFullTypeActivity.getString(R.string.ixmerio_comment_hint))
            setSendBtnText(this@IxmeRioShortformFullTypeActivity.getString(R.string.ixmerio_comment_send))
        }
    }

    /**
     * API 33 added the typed getParcelableExtra, and older versions fall back to the untyped form.
     * The result is null when the extra is absent.
     */
    private val landingData by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_LANDING_DATA, IxmeRioShortformRequiredLandingData::class.java)
        } else {
            intent.getParcelableExtra<IxmeRioShortformRequiredLandingData>(EXTRA_LANDING_DATA)
        }
    }

    private val referrerData by lazy {
        intent.getStringExtra(EXTRA_REFERRER_DATA)

    }

    /**
     * Defaults to false when the extra is missing, as with the no-argument intent.
     */
    private val isEnterPreview by lazy {
        intent.getBooleanExtra(EXTRA_IS_ENTER_PREVIEW, false)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_form_full_swipe_ixmerio)
        // Registered so the dialog follows this activity's lifecycle.
        lifecycle.addObserver(commentInputDialog.lifecycleObserver)
        IxmeRioDataSaver.onCreate(savedInstanceState)

        IxmeRioShortformBridgeObserver.init()
        // The preview's bitmap is shown once under the shared transition name, then cleared so
        // that a later launch does not reuse it. Tablets fit the whole frame, while phones crop it
        // to fill the view.
        IxmeRioShortform.transitionBitmap?.let { bitmap ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = this.getString(R.string.ixmerio_transition_preview)
            }
            transitionImageView.isVisible = true
            transitionImageView.scaleType = if (this.isTablet()) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            (if (this.isTablet()) Glide.with(this).load(bitmap).fitCenter() else Glide.with(this).load(bitmap).centerCrop()).into(transitionImageView)
            IxmeRioShortform.transitionBitmap = null
        }

        // Once the enter transition has had time to run, drop the shared-element name and show the feed background
        lifecycleScope.launch {
            delay(1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = null
            }
            fullSwipeFeedView.setBackgroundColor(Color.BLACK)
        }

        // Without landing data the feed is submitted with no arguments.
        landingData?.let {
            fullSwipeFeedView.submit(it)
        } ?: run {
            fullSwipeFeedView.submit()
        }


        // An anonymous subclass with no overrides, so only the base handler's behaviour applies.
        fullSwipeFeedView.handler = object : IxmeRioShortformHandler() {}
        fullSwipeFeedView.setReferrer(referrerData)

        IxmeRioShortformBridgeObserver.shortsInitialized.observeForStatic(this) {
            fullSwipeFeedView.setShortsInitialized(it.shorts)
        }
        IxmeRioShortformBridgeObserver.shortsPause.observeForStatic(this) {
            fullSwipeFeedView.setShortsPause(it)
        }
        IxmeRioShortformBridgeObserver.shortsMute.observeForStatic(this) {
            fullSwipeFeedView.setShortsMute(it)
        }
        IxmeRioShortformBridgeObserver.shortsSeekTo.observeForStatic(this) {
            fullSwipeFeedView.setShortsSeekTo(it)
        }
        IxmeRioShortformBridgeObserver.enableSwipeDown.observeForStatic(this) {
            fullSwipeFeedView.setSwipeEnable(it)
        }
        IxmeRioShortformBridgeObserver.showCommentInput.observeForStatic(this) { _ ->
            showCommentInput(Unit)
        }
        IxmeRioShortformBridgeObserver.focusCommentInput.observeForStatic(this) { _ ->
            commentInputDialog.requestFocus()
        }
        // When the first load succeeds, the first shortform is reported as shown and its first
        // card's video gets the starting mute state. If shortsConfig is null, displayMute is false
        // and the video starts with sound.
        fullSwipeFeedView.initializeSuccess.observe(this) {
            IxmeRioShortformBridgeObserver.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN, IxmeRioShortformMessagePlayerShown(it.shortsList?.firstOrNull()?.srn, true))
            val videoUrl = it.shortsList?.firstOrNull()?.cards?.firstOrNull()?.toNormal()?.videoUrl
            val displayMute = IxmeRioNetwork.shortsConfig?.sdk?.mutedWhenStart ?: false
            fullSwipeFeedView.setShortsMute(IxmeRioShortformReceiveSetVideoMute(videoUrl, displayMute))
        }

        // A load failure closes the screen.
        fullSwipeFeedView.initializeError.observe(this) {
            finish()
        }

        // Only a true value clears the dialog's text, and false is ignored.
        IxmeRioShortformBridgeObserver.writeComment.observeForStatic(this) { isClear ->
            if (isClear) {
                commentInputDialog.clear()
            }
        }
        IxmeRioShortformBridgeObserver.close.observeForStatic(this) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the shortform at currentIndex as hidden. If the index is outside the list,
        // getOrNull yields null and the srn sent is null.
        IxmeRioShortformBridgeObserver.sendMessage(IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN, IxmeRioShortformMessagePlayerShown(
            fullSwipeFeedView.shortsList.getOrNull(fullSwipeFeedView.currentIndex)?.srn, isShown = false))
        // Only screens opened from a preview ask the web side for the preview again.
        if (isEnterPreview) {
            IxmeRioShortformBridgeObserver.requestWebMessage(IxmeRioShortformCustomerSendingMessage.REQUEST_SHORTFORM_PREVIEW)
        }
    }

    override fun onBackPressed() {
        // With no shorts loaded, back leaves the activity; otherwise the feed view handles it, for
        // example to leave a nested state first.
        if (fullSwipeFeedView.shortsList.isEmpty()) {
            super.onBackPressed()
        } else {
            fullSwipeFeedView.onBackPressed()
        }
    }

}
