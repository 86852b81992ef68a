/*
 * Shows one floating preview popup over an activity: it opens in a chosen corner, can be dragged,
 * snaps to the nearer side when released and moves above the soft keyboard. All state sits in the
 * companion object, so every call shares one popup, one stored position and size, one pending tap
 * job and one keyboard helper. innerShowPopup forwards to showPopup, which skips an identical URL
 * list, dismisses any earlier popup, registers lifecycle forwarding, computes the start position,
 * shows the window and installs the touch handling before calling the caller's initializer. Touch,
 * keyboard and tap-delay code all read and write the shared position fields, and hidePopup clears
 * the URL list and dismisses the window, which runs the caller's dismiss callback.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.extension.getBottomInset
import cloud.ixmerio.sdk.extension.getStatusBarHeight
import cloud.ixmerio.sdk.util.IxmeRioKeyboardVisibilityUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything is reached through the companion, so callers use it as static functions, and a new
 * popup always replaces the previous one.
 */
@Keep
class IxmeRioBasePreview {
    companion object {
        /**
         * The popup on screen, or null after hidePopup; keyboard callbacks and touch updates use
         * safe calls, so they do nothing while it is null.
         */
        var popupWindow: PopupWindow? = null
        private var keyboardUtil: IxmeRioKeyboardVisibilityUtil? = null
        /**
         * Popup size in pixels, copied from the width and height arguments and passed to every
         * update so moving keeps the size.
         */
        @JvmStatic
        var fixedWidth = 0
        @JvmStatic
        var fixedHeight = 0
        /**
         * Popup top-left in screen pixels; placement, dragging, snapping and the keyboard
         * callbacks all read and write these, so the last writer wins.
         */
        @JvmStatic
        var positionX = 0
        @JvmStatic
        var positionY = 0

        /**
         * Kept so the next showPopup can remove this observer from the lifecycle it was added to;
         * observedLifecycle stays null when the activity is not a LifecycleOwner.
         */
        private var lifecycleObserver : LifecycleObserver? = null
        private var observedLifecycle: Lifecycle? = null
        /**
         * Value last reported by onShowKeyboard, or 0 after it hides; the drag and snap checks
         * subtract it from their lower limit.
         */
        private var keyboardHeight = 0
        /**
         * Copy of the shown popup's URLs; showPopup returns early for an equal list, and hidePopup
         * clears it so the same list can be shown again.
         */
        private val currentVideoUrls = mutableListOf<String>()
        // The delayed hide or snap after a tap; a new popup or a new touch cancels it.
        private var tapJob: Job? = null

        /**
         * Entry point that passes every argument unchanged to showPopup.
         */
        @Keep
        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            @IntRange(from = 1) height: Int,
            @IntRange(from = 1) width: Int,
            videoUrls: MutableList<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            hideOnRelease: Boolean,
            vibrationEnabled: Boolean,
            position: IxmeRioPreviewPositionConfig,
            listener: View.OnClickListener?,
            _innerView: View,
            _innerInitialize: (PopupWindow) -> Unit,
            _innerOnResumeAction: () -> Unit,
            _innerOnPauseAction: () -> Unit,
            _innerClickAction: () -> Unit,
            _innerDismissAction: () -> Unit,
        ) {
            showPopup(
                activity,
                height,
                width,
                videoUrls,
                marginTop,
                marginBottom,
                marginLeft,
                marginRight,
                hideOnRelease,
                vibrationEnabled,
                position,
                listener,
                _innerView,
                _innerInitialize,
                _innerOnResumeAction,
                _innerOnPauseAction,
                _innerClickAction,
                _innerDismissAction
            )
        }


        /**
         * Entry point for hiding; dismissing the window runs the dismiss callback through the
         * listener set in showPopup.
         */
        @JvmStatic
        fun innerHidePopup(){
            hidePopup()
        }

        private fun runDismissAction(dismissAction: () -> Unit) {
            dismissAction.invoke()
        }

        /**
         * Routes events of the activity last passed to showPopup: resume and pause go to the
         * caller's callbacks, and destroy hides the popup so it does not outlive that activity.
         */
        private fun handleLifecycleEvent(onResumeAction: () -> Unit, onPauseAction: () -> Unit, owner: LifecycleOwner, event: Lifecycle.Event
        ) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    onResumeAction.invoke()
                }

                Lifecycle.Event.ON_PAUSE -> {
                    onPauseAction.invoke()
                }

                Lifecycle.Event.ON_DESTROY -> {
                    hidePopup()
                }

                else -> {}
            }
        }


        @JvmStatic
        private fun showPopup(
            activity: Activity,
            @IntRange(from = 1) height: Int,
            @IntRange(from = 1) width: Int,
            videoUrls : MutableList<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            hideOnRelease: Boolean,
            vibrationEnabled: Boolean,
            position: IxmeRioPreviewPositionConfig,
            listener: View.OnClickListener?,
            _innerView: View,
            _innerInitialize: (PopupWindow) -> Unit,
            _innerOnResumeAction: () -> Unit,
            _innerOnPauseAction: () -> Unit,
            _innerClickAction: () -> Unit,
            _innerDismissAction: () -> Unit,
        ) {
            // List equality compares elements in order, so the same URLs shown again while the
            // popup is up return here and the new view and callbacks are not used.
            if(currentVideoUrls == videoUrls){
                // 동일 영상 예외처리
                return
            }else{
                currentVideoUrls.clear()
                currentVideoUrls.addAll(videoUrls)
            }

            // Without this, a tap job from the old popup could hide or move the new one when its
            // 1000 ms delay ends.
            tapJob?.cancel()
            if (popupWindow != null) {
                // Dismissing runs the old popup's dismiss callback before the field is replaced.
                popupWindow?.dismiss()
            }

            // The last argument makes the popup not focusable, so the activity window keeps input
            // focus.
            popupWindow =
                PopupWindow(_innerView, width, height, false)

            // With clipping off the window may sit partly off screen, which is what lets a drag
            // carry it past an edge.
            popupWindow?.isClippingEnabled = false

            popupWindow?.setOnDismissListener {
                runDismissAction(_innerDismissAction)
            }

            // Only one lifecycle observer is kept; removing the old one stops callbacks of an
            // earlier popup from firing.
            lifecycleObserver?.let {
                observedLifecycle?.removeObserver(it)
            }
            val observer =  LifecycleEventObserver { owner, event ->
                handleLifecycleEvent(_innerOnResumeAction, _innerOnPauseAction, owner, event)
            }
            (activity as? LifecycleOwner)?.lifecycle?.addObserver(observer)
            lifecycleObserver = observer
            observedLifecycle = (activity as? LifecycleOwner)?.lifecycle

            // Drag limits start at -1, meaning not yet computed, and are filled on the first
            // ACTION_DOWN; these locals are captured by this popup's touch listener only.
            var maxX = -1
            var maxY = -1
            var isTouchStarted = false
            var downRawX = -1f
            var downRawY = -1f

            fixedWidth = width
            fixedHeight = height

            // Top limit used by placement, the keyboard callback, the outside test and vertical
            // snapping.
            val statusBarHeight = (activity as Context).getStatusBarHeight()

            // These start at the chosen corner. For example, on the right a 1080 px wide display, a
            // 300 px popup and a 20 px right margin give x = 760. The keyboard callbacks read these
            // shared values.
            positionX = when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> marginLeft
                else -> _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
            }
            positionY = when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.TOP_RIGHT -> statusBarHeight + marginTop
                else -> _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getBottomInset() - marginBottom
            }

            // The keyboard helper is kept across popups until its activity is destroyed. Its callbacks capture
            // the margins and status bar height from the first call.
            if (keyboardUtil == null) {
                keyboardUtil = IxmeRioKeyboardVisibilityUtil(activity.window,
                    onShowKeyboard = { keyboardTop, keyboardRootHeight ->
                        if (keyboardTop != 0) {
                            // The popup is lifted only when its centre is lower than keyboardTop
                            // plus the status bar height; for example with keyboardTop 1200,
                            // status bar 60 and height 400, y = 1300 gives 300 > 60 and moves to
                            // keyboardRootHeight - 400 - marginBottom, while y = 1000 gives 0 and
                            // stays. positionY is left unchanged, so onHideKeyboard returns the
                            // popup there.
                            popupWindow?.update(
                                positionX,
                                if ((positionY - keyboardTop + (fixedHeight / 2)) > statusBarHeight) {
                                    keyboardRootHeight - fixedHeight - marginBottom
                                } else {
                                    positionY
                                },
                                fixedWidth,
                                fixedHeight
                            )
                            // Stored so drag and snap limits shrink while the keyboard is shown;
                            // onHideKeyboard sets it back to 0.
                            keyboardHeight = keyboardTop
                        }
                    },
                    onHideKeyboard = {
                        popupWindow?.update(
                            positionX, positionY, fixedWidth, fixedHeight
                        )
                        keyboardHeight = 0
                    })
                (activity as? LifecycleOwner)?.lifecycle?.addObserver(keyboardUtil!!.lifecycleObserver)
                // Captured so the destroy observer clears the field only while it still holds this
                // helper, not one made for a later activity.
                val createdUtil = keyboardUtil
                (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY && keyboardUtil === createdUtil) {
                        keyboardUtil = null
                    }
                })
            }

            //Show According to Position Configs
            when (position) {
                // Each branch repeats the positionX and positionY formula above, so the shown spot
                // and the stored position agree.
                IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        marginLeft,
                        statusBarHeight + marginTop
                    )
                }

                IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        statusBarHeight + marginTop
                    )
                }

                // For example a 2000 px tall display, a 400 px popup, a 100 px bottom inset and a
                // 20 px margin give y = 1680.
                IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        marginLeft,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getBottomInset() - marginBottom
                    )
                }

                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getBottomInset() - marginBottom
                    )
                }
            }

            //Add Touch Effects for Preview Window
            _innerView.setOnTouchListener(object : View.OnTouchListener {
                // Added to the raw touch point during ACTION_MOVE; only the else branch of
                // ACTION_DOWN sets them, and the listener keeps them across gestures.
                private var offsetX = 0f
                private var offsetY = 0f
                // Reset after ACTION_DOWN and after a moved ACTION_UP; ACTION_MOVE returns early,
                // so it keeps its value through the drag.
                private var hasMoved = false
                // True while the last move left the popup past an edge; it limits vibration to the
                // moment of crossing and makes release hide the popup.
                private var isOutside = false

                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                    // Returning true consumes the event even when it cannot be handled, so no
                    // other touch handling sees it.
                    if (view == null) {
                        return true
                    }
                    event ?: return true

                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (maxX < 0 || maxY < 0) { // Cache only once.
                                // Largest top-left that keeps the popup fully on the display; a
                                // 1080 px wide display and a 300 px popup give maxX = 780.
                                maxX = _innerView.resources.displayMetrics.widthPixels - fixedWidth
                                maxY =
                                    _innerView.resources.displayMetrics.heightPixels - fixedHeight
                            }
                            // Press point in raw screen coordinates, used only by the 10 px move
                            // test.
                            downRawX = event.rawX
                            downRawY = event.rawY

                            // isTouchStarted is cleared on ACTION_UP, so this branch runs for
                            // every normal gesture and stores the popup's own top-left. The offsets
                            // then keep their last value, which is 0 unless a gesture ended without
                            // ACTION_UP, so the popup centres under the finger.
                            tapJob?.cancel()
                            if (!isTouchStarted) {
                                val location = IntArray(2)
                                view.getLocationOnScreen(location)
                                positionX = location[0]
                                positionY = location[1]

                                isTouchStarted = true
                            } else {
                                offsetX = positionX - event.rawX
                                offsetY = positionY - event.rawY
                            }
                        }

                        MotionEvent.ACTION_MOVE -> {
                            // With zero offsets a finger at raw x = 500 and a 300 px popup give x
                            // = 350.
                            positionX = (event.rawX + offsetX).toInt() - (fixedWidth / 2)
                            positionY = (event.rawY + offsetY).toInt() - (fixedHeight / 2)

                            popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)

                            if (!hasMoved) {
                                // A move counts once the finger leaves a square reaching 10 px to
                                // each side of the press, and then stays counted, so jitter inside
                                // it still ends as a tap.
                                hasMoved = !((event.rawX - downRawX < 10f) && (event.rawX - downRawX > -10f) &&
                                        (event.rawY - downRawY < 10f) && (event.rawY - downRawY > -10f))
                            }

                            // The lower limit adds the bottom inset and subtracts keyboardHeight,
                            // the same limit the tap snap uses; vibration needs isOutside false,
                            // so it fires once per crossing.
                            if (positionX < 0 || positionX > maxX || positionY < statusBarHeight || positionY > maxY + activity.getBottomInset() - keyboardHeight) {
                                if (!isOutside && vibrationEnabled) {
                                    val vibrator =
                                        _innerView.context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                                    vibrator?.let {
                                        // API 26 and above get one 15 ms pulse at amplitude 50;
                                        // older versions get a 0 ms wait then 15 ms on, and -1
                                        // means no repeat in both.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // API 26 이상
                                            vibrator.vibrate(
                                                VibrationEffect.createWaveform(
                                                    listOf(15L).toLongArray(),
                                                    listOf(50).toIntArray(),
                                                    -1
                                                )
                                            )
                                        } else {
                                            // API 26 미만
                                            vibrator.vibrate(listOf(0L, 15L).toLongArray(), -1)
                                        }
                                    }
                                }
                                // Half alpha marks the state in which releasing hides the popup.
                                innerViewAlpha(0.5f)
                                isOutside = true
                            } else {
                                innerViewAlpha(1.0f)
                                isOutside = false
                            }
                            return true
                        }

                        MotionEvent.ACTION_UP -> {
                            // Cleared so the next ACTION_DOWN reads the popup's screen location
                            // again.
                            isTouchStarted = false
                            if (!hasMoved) {
                                // A release without counted movement is a tap: the click callback
                                // runs now, the listener after the view is made opaque, and the
                                // hide or snap waits 1000 ms.
                                _innerClickAction.invoke()
                                // Launched in the activity's lifecycleScope, so destroying the
                                // activity cancels it; it is null when the activity is not a
                                // LifecycleOwner.
                                tapJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    delay(1000)
                                    if (hideOnRelease) {
                                        hidePopup()
                                    } else {
                                        // Snaps to the nearer side: with maxX = 780, x = 300 goes
                                        // to marginLeft and x = 500 goes to 780 minus marginRight.
                                        val correctedPositionX =
                                            if (positionX < maxX / 2) {
                                                marginLeft
                                            } else {
                                                maxX - marginRight
                                            }

                                        // y moves only when past the top or the keyboard-adjusted
                                        // bottom limit; otherwise it stays.
                                        val correctedPositionY =
                                            if (positionY < statusBarHeight) {
                                                statusBarHeight + marginTop
                                            } else if (positionY > maxY + activity.getBottomInset() - keyboardHeight) {
                                                maxY + activity.getBottomInset() - keyboardHeight - marginBottom
                                            } else {
                                                positionY
                                            }
                                        positionX = correctedPositionX
                                        positionY = correctedPositionY
                                        popupWindow?.update(
                                            positionX,
                                            positionY,
                                            fixedWidth,
                                            fixedHeight
                                        )
                                    }
                                }
                                // A move under 10 px can still cross an edge, so the outside flag
                                // and alpha are reset before the listener runs.
                                isOutside = false
                                _innerView.alpha = 1.0f
                                listener?.onClick(_innerView)
                                return true
                            }
                            // After a drag only x snaps at once, using the same nearer-side rule
                            // as the tap job; y stays where the finger left it.
                            positionX =
                                if (positionX < maxX / 2) marginLeft else maxX - marginRight

                            popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)

                            // Released past an edge, the popup is hidden, which runs the dismiss
                            // callback.
                            if (isOutside) {
                                hidePopup()
                            }
                        }

                        else -> return true
                    }
                    hasMoved = false
                    return true
                }

                private fun innerViewAlpha(alpha: Float) {
                    _innerView.alpha = alpha
                }
            })
            // Runs last, once the popup is shown and the touch listener is set, and receives the
            // popup assigned earlier in this call.
            _innerInitialize.invoke(popupWindow!!)
        }

        @Keep
        @JvmStatic
        internal fun hidePopup() {
            // Clearing the URLs lets the same list be shown again later; dismiss runs the dismiss
            // callback before the field is nulled.
            currentVideoUrls.clear()
            popupWindow?.dismiss()
            popupWindow = null
        }

    }
}
