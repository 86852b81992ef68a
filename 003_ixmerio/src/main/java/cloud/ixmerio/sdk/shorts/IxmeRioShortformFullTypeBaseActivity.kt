/*
 * Hosts a full-screen swipe feed of shortform items and lets subclasses build its content through
 * init(). When IxmeRioShortform holds a transition bitmap, the bitmap is shown as a preview before
 * init() runs; otherwise init() runs at once. A lazily built comment input dialog passes its
 * visibility, input height and keyboard height to the feed view and sends typed messages back
 * through sendComment. Bridge observer values open, focus or clear the comment input and close the
 * activity, while handler events and bridge messages report when the player is shown and
 * dismissed.
 */
package cloud.ixmerio.sdk.shorts

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.chat.IxmeRioCommentInputDialog
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.extension.observeForStatic
import cloud.ixmerio.sdk.common.extension.throttleFirst
import cloud.ixmerio.sdk.common.utils.IxmeRioDataSaver
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import com.bumptech.glide.Glide
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class IxmeRioShortformFullTypeBaseActivity : IxmeRioBaseActivity() {
    private val transitionImageView by lazy { findViewById<ImageView>(R.id.activityShortsFullSwipeFeedTransitionImage) }
    private val fullSwipeFeedView by lazy { findViewById<IxmeRioShortformFullTypeView>(R.id.activityShortsFullSwipeFeedView) }

    /**
     * Called from the showCommentInput bridge observer. throttleFirst, tied to lifecycleScope,
     * limits how often the dialog is shown.
     */
    private val showCommentInput = throttleFirst<Unit>(coroutineScope = lifecycleScope) {
        debugIxmeRioLog("SHOW_CHAT_INPUT")
        commentInputDialog.show()
    }
    /**
     * The listener passes dialog state to the feed view so its layout can follow the dialog and
     * the keyboard.
     */
    private val commentInputDialog: IxmeRioCommentInputDialog by lazy {
        IxmeRioCommentInputDialog(
            this,
            object : IxmeRioCommentInputDialog.Listener {
                // Typed messages go through the throttled sendComment, not straight to the feed
                // view.
                override fun getMessageCallback(): (String) -> Unit {
                    return sendComment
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

                // Keyboard hide sets the height to zero. The dismiss listener below does the same
                // thing.
                override fun onHideKeyboard() {
                    fullSwipeFeedView.setKeyboardHeight(0)

                }
            }
        ).apply {
            // Resetting on dismiss keeps the feed from holding a keyboard offset when the dialog
            // closes.
            setOnDismissListener {
                fullSwipeFeedView.setKeyboardHeight(0)
            }
            setHint(getString(R.string.ixmerio_comment_hint))
            setSendBtnText(getString(R.string.ixmerio_comment_send))
        }
    }

    /**
     * Throttled path from the dialog's message callback to the feed view.
     */
    internal val sendComment = throttleFirst<String>(coroutineScope = lifecycleScope) { message ->
        debugIxmeRioLog("SEND_COMMENT")
        fullSwipeFeedView.sendComment(message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_form_full_swipe_ixmerio)
        // Reading commentInputDialog here builds the lazy dialog after setContentView, so its
        // listener can find fullSwipeFeedView. Registering the dialog's observer links it to this
        // activity's lifecycle.
        lifecycle.addObserver(commentInputDialog.lifecycleObserver)
        IxmeRioDataSaver.onCreate(savedInstanceState)
        // Preview path. Tablets use fit-center and other devices use center-crop. The Glide
        // transform below uses the same choice, so the image matches the ImageView scaleType.
        if (IxmeRioShortform.transitionBitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
            }
            transitionImageView.visibility = View.VISIBLE
            transitionImageView.scaleType = if (this.isTablet()) {
                ImageView.ScaleType.FIT_CENTER
            } else {
                ImageView.ScaleType.CENTER_CROP
            }
            Glide
                .with(this)
                .load(IxmeRioShortform.transitionBitmap)
                .let {
                    if (this.isTablet()) {
                        it.fitCenter()
                    } else {
                        it.centerCrop()
                    }
                }
                .into(transitionImageView)

            // The shared bitmap is cleared after loading, so a later launch with no new bitmap
            // takes the else branch.
            IxmeRioShortform.transitionBitmap = null
            // init() runs after 400 ms. After another 600 ms, 1000 ms after launch, the transition
            // name is cleared and the background turns black. The else branch does the same steps
            // with no delay.
            lifecycleScope.launch {
                delay(400)
                init()
                delay(600)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    transitionImageView.transitionName = null
                }
                fullSwipeFeedView.setBackgroundColor(Color.BLACK)
            }
        } else {
            init()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = null
            }
            fullSwipeFeedView.setBackgroundColor(Color.BLACK)
        }
        fullSwipeFeedView.setVisibleBackButton(true)
        // Errors from the feed view are forwarded to the global shortform handler.
        fullSwipeFeedView.handler = object : IxmeRioShortformHandler() {
            override fun onError(context: Context, error: IxmeRioCommonError) {
                IxmeRioShortform.handler.onError(context, error)
            }
        }
        // On success, the shown event is reported with the srn of the first item. Mute is applied
        // to the first card's video from mutedWhenStart, and is false when the config or that
        // field is null.
        fullSwipeFeedView.initializeSuccess.observe(this) {
            IxmeRioShortform.handler.onEvent(
                this, null,
                "DETAIL_ON_PLAYER_SHOWN",
                IxmeRioShortformMessageEmpty().toMap()
            )
            IxmeRioShortformBridgeObserver.sendMessage(
                IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
                IxmeRioShortformMessagePlayerShown(
                    srn = it.shortsList?.firstOrNull()?.srn,
                    isShown = true
                )
            )
            fullSwipeFeedView.setShortsMute(
                IxmeRioShortformReceiveSetVideoMute(
                    videoUrl = it.shortsList?.firstOrNull()?.cards?.firstOrNull()?.toNormal()?.videoUrl,
                    mute = IxmeRioNetwork.shortsConfig?.sdk?.mutedWhenStart ?: false
                )
            )
        }
        // If the feed fails to initialize, the activity closes.
        fullSwipeFeedView.initializeError.observe(this) {
            finish()
        }
        IxmeRioShortformBridgeObserver.showCommentInput.observeForStatic(this) {
            showCommentInput(Unit)
        }
        IxmeRioShortformBridgeObserver.focusCommentInput.observeForStatic(this) {
            commentInputDialog.requestFocus()
        }
        IxmeRioShortformBridgeObserver.writeComment.observeForStatic(this) {
            // The input is cleared only when the value is true.
            if (it) commentInputDialog.clear()
        }
        IxmeRioShortformBridgeObserver.close.observeForStatic(this) {
            finish()
        }
        IxmeRioShortform.handler.onCreate()
    }

    abstract fun init()

    /**
     * Reports dismissal. getOrNull gives a null srn when currentIndex is outside shortsList,
     * including when the list is empty.
     */
    override fun onDestroy() {
        super.onDestroy()
        IxmeRioShortform.handler.onEvent(
            this, null,
            "DETAIL_ON_PLAYER_DISMISS",
            IxmeRioShortformMessageEmpty().toMap()
        )
        IxmeRioShortform.handler.onDestroy()
        IxmeRioShortformBridgeObserver.sendMessage(
            IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
            IxmeRioShortformMessagePlayerShown(
                srn = fullSwipeFeedView.shortsList.getOrNull(fullSwipeFeedView.currentIndex)?.srn,
                isShown = false
            )
        )
    }

    /**
     * With no items loaded, back uses the default behaviour. Otherwise the feed view handles it.
     */
    override fun onBackPressed() {
        if (fullSwipeFeedView.shortsList.isEmpty()) {
            super.onBackPressed()
        } else {
            fullSwipeFeedView.onBackPressed()
        }
    }

    companion object {
        /**
         * Sets the shared close value. onCreate observes that value and calls finish() on the
         * activity.
         */
        fun finish() {
            IxmeRioShortformBridgeObserver.close.value = true
        }
    }


}
