/*
 * Hosts a full-screen shortform feed, optionally opened with a shared-element preview image, and
 * connects a comment input dialog and the static IxmeRioShortformBridgeObserver to the feed view.
 * onCreate sets the layout and shows the pending transition bitmap once. It then installs an error
 * handler and observes feed initialization and the bridge signals that show, focus or clear the
 * comment input or close the screen. Lifecycle start and end are reported to
 * IxmeRioShortform.handler and to the bridge as player shown and dismissed messages.
 */
package cloud.ixmerio.sdk.shorts

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.core.view.isVisible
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

internal abstract class IxmeRioShortformFullTypeBaseActivity : IxmeRioBaseActivity() {
    companion object {
        /**
         * Lets callers close the screen without a reference to it: the close observer registered
         * in onCreate calls this activity's finish when the value becomes true.
         */
        fun finish() {
            IxmeRioShortformBridgeObserver.close.value = true
        }
    }

    private val transitionImageView: ImageView by lazy {
        findViewById(R.id.activityShortsFullSwipeFeedTransitionImage)
    }
    private val fullSwipeFeedView: IxmeRioShortformFullTypeView by lazy {
        findViewById(R.id.activityShortsFullSwipeFeedView)
    }
    /**
     * Wrapped by throttleFirst on lifecycleScope, so bursts of show requests from the bridge are
     * throttled. The Unit parameter exists only to fit that function type.
     */
    private val showCommentInput: (Unit) -> Unit = throttleFirst(coroutineScope = lifecycleScope) { _: Unit ->
        debugIxmeRioLog("SHOW_CHAT_INPUT")
        commentInputDialog.show()
    }

    /**
     * Also throttled, so quick repeated sends from the dialog's messageCallback reach the feed
     * view through this single gate.
     */
    internal val sendComment: (String) -> Unit = throttleFirst(coroutineScope = lifecycleScope) { message ->
        debugIxmeRioLog("SEND_COMMENT")
        fullSwipeFeedView.sendComment(message)
    }

    /**
     * Although lazy, this is built in onCreate when its lifecycleObserver is registered, after
     * setContentView, so fullSwipeFeedView can be resolved. The listener forwards the dialog's
     * visibility, input height and keyboard height to the feed so its layout can follow the input.
     */
    private val commentInputDialog: IxmeRioCommentInputDialog by lazy {
        IxmeRioCommentInputDialog(
            this,
            object : IxmeRioCommentInputDialog.Listener {
                override val messageCallback: (String) -> Unit
                    get() = {
                        sendComment(it)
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
            // Resets the feed's keyboard offset on every dismiss, not only when onHideKeyboard is
            // called.
            setOnDismissListener {
                fullSwipeFeedView.setKeyboardHeight(0)
            }
            setHint(getString(R.string.ixmerio_comment_hint))
            setSendBtnText(getString(R.string.ixmerio_comment_send))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_short_form_full_swipe_ixmerio)
        // Registered before the other setup so the dialog follows this activity's lifecycle from
        // the start.
        lifecycle.addObserver(commentInputDialog.lifecycleObserver)
        IxmeRioDataSaver.onCreate(savedInstanceState)
        IxmeRioShortformBridgeObserver.init()
        // The bitmap is consumed once: it is shown here and then cleared at the end of this block,
        // so a later launch does not show a stale preview.
        IxmeRioShortform.transitionBitmap?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = getString(R.string.ixmerio_transition_preview)
            }
            transitionImageView.isVisible = true
            // Tablets fit the whole image and phones crop to fill. The Glide transform below uses
            // the same rule so it agrees with this scaleType.
            transitionImageView.scaleType = if(isTablet(this)) {
                ImageView.ScaleType.FIT_CENTER
            } else ImageView.ScaleType.CENTER_CROP

            Glide.with(this)
                .load(it)
                .let { glide ->
                    if (isTablet(this)) glide.fitCenter()
                    else glide.centerCrop()
                }
                .into(transitionImageView)
            IxmeRioShortform.transitionBitmap = null
        }

        // Once the shared-element transition is over, drop its name and show the feed on black
        lifecycleScope.launch {
            // Fixed one-second wait. Because it runs in lifecycleScope, it is cancelled if the
            // activity is destroyed earlier.
            delay(1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                transitionImageView.transitionName = null
            }
            fullSwipeFeedView.setBackgroundColor(Color.BLACK)
        }

        fullSwipeFeedView.setVisibleBackButton(true)
        fullSwipeFeedView.setHandler(object : IxmeRioShortformBaseTypeHandler() {

            override fun onError(error: IxmeRioCommonError) {
                IxmeRioShortform.handler.onError(error)
            }
        })

        // Runs when the feed reports a successful initialization. If shortsList or cards are
        // empty, srn and videoUrl are null. mute is false unless the config, its sdk and
        // mutedWhenStart are all present and true.
        fullSwipeFeedView.initializeSuccess.observe(this) {
            IxmeRioShortform.handler.onEvent("DETAIL_ON_PLAYER_SHOWN", IxmeRioShortformMessageEmpty().toJson())
            IxmeRioShortformBridgeObserver.sendMessage(
                customerSendingMessage = IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
                message = IxmeRioShortformMessagePlayerShown(
                    srn = it.shortsList?.firstOrNull()?.srn,
                    isShown = true
                )
            )
            fullSwipeFeedView.setShortsMute(
                IxmeRioShortformReceiveSetVideoMute(
                    videoUrl = it.shortsList?.firstOrNull()?.cards?.firstOrNull()?.videoUrl,
                    mute = (IxmeRioNetwork.shortsConfig?.sdk?.mutedWhenStart == true)
                )
            )
        }

        // If the feed cannot initialize, nothing can be shown, so the screen closes.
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
            // Clears the input only when the signal is true. False is ignored.
            if (it) commentInputDialog.clear()
        }

        IxmeRioShortformBridgeObserver.close.observeForStatic(this) {
            finish()
        }

        IxmeRioShortform.handler.onCreate()
    }

    /**
     * Reports the item at currentIndex as no longer shown. getOrNull gives a null srn when the
     * list is empty or the index is out of range.
     */
    override fun onDestroy() {
        super.onDestroy()
        IxmeRioShortform.handler.onEvent("DETAIL_ON_PLAYER_DISMISS", IxmeRioShortformMessageEmpty().toJson())
        IxmeRioShortform.handler.onDestroy()
        IxmeRioShortformBridgeObserver.sendMessage(
            customerSendingMessage = IxmeRioShortformCustomerSendingMessage.ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
            message = IxmeRioShortformMessagePlayerShown(
                srn = fullSwipeFeedView.shortsList.getOrNull(fullSwipeFeedView.currentIndex)?.srn,
                isShown = false
            )
        )
    }

    override fun onBackPressed() {
        // With no items loaded, back closes the activity normally. Otherwise the feed view decides
        // how to handle it.
        if (fullSwipeFeedView.shortsList.isEmpty()) {
            super.onBackPressed()
        } else fullSwipeFeedView.onBackPressed()
    }
}
