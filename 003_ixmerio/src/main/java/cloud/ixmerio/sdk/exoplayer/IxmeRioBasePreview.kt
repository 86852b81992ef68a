/*
 * Shows one floating preview popup over an activity, lets the user drag it, snaps it to a side
 * edge when released, and hides it on tap, on a drag off screen or when the activity is destroyed.
 * innerShowPopup builds the PopupWindow, hooks the activity lifecycle and the keyboard, places the
 * window in one of four corners, then installs a touch listener. The companion fields hold the
 * single popup, its size and position, and the running snap animation job, and that listener, the
 * keyboard callbacks and innerHidePopup all share them. innerHidePopup resets the URL list so the
 * next show call is not skipped as a duplicate.
 */
package cloud.ixmerio.sdk.exoplayer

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
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.utils.IxmeRioKeyboardVisibilityUtil
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the companion members are used; all state is shared process-wide, so at most one preview
 * popup exists at a time.
 */
@Keep
class IxmeRioBasePreview {
    companion object {
        /**
         * The only live popup; each show call dismisses the previous one before replacing it.
         */
        internal var popupWindow: PopupWindow? = null
        /**
         * Rebuilt on every show call, so its show and hide callbacks are the closures of the
         * current call and watch the current activity's window.
         */
        private var keyboardUtil: IxmeRioKeyboardVisibilityUtil? = null
        /**
         * Width and height in pixels of the current popup; they are read by the keyboard
         * callbacks, the touch handler and every update call.
         */
        @JvmStatic
        var fixedWidth: Int = 0
        @JvmStatic
        var fixedHeight: Int = 0
        /**
         * Top-left corner of the popup in screen pixels, from the last placement, drag or snap; it
         * is updated by keyboard hide, drag moves and tap snapping.
         */
        @JvmStatic
        var positionX = 0
        @JvmStatic
        var positionY = 0
        /**
         * The lifecycle observer registered by the last show call, kept so the next call can
         * remove it before adding a new one.
         */
        private var lifecycleObserver : LifecycleObserver? = null
        private var observedLifecycle : Lifecycle? = null

        // 중복제거
        private val currentVideoUrls = mutableListOf<String>()

        /**
         * Coroutine that slides the popup to a side edge after a drag; it is cancelled on a new
         * touch-down, a new show call or a hide.
         */
        internal var pastedSidePreviewJob : Job? = null


        /**
         * Gives one short haptic pulse. On API 26 and above it plays a single 15 ms waveform
         * segment at amplitude 50 with repeat -1, meaning it plays once. Older versions use the
         * legacy pattern overload, whose first entry is a 0 ms delay, also without repeat.
         */
        private fun vibrate(context: Context) {
            val amplitude = 50
            val mVibratePattern =
                longArrayOf(15)
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v?.vibrate(
                VibrationEffect.createWaveform(
                    mVibratePattern,
                    intArrayOf(amplitude),
                    -1
                )
            ) else v?.vibrate(longArrayOf(0) + mVibratePattern, -1)
        }

        /**
         * Shows the preview for videoUrls, unless the same list is already showing. Width and
         * height must be at least 1 pixel. Margins are in pixels from the screen edges. The _inner
         * callbacks let the caller react to resume, pause, tap and dismiss, and _innerInitialize
         * gets the new window once it is fully set up.
         */
        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            @IntRange(from = 1) height: Int,
            @IntRange(from = 1) width: Int,
            videoUrls: List<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            isAutoClosed: Boolean = true,
            canVibrated: Boolean = true,
            disableSwipeOut: Boolean = true,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            listener: View.OnClickListener? = null,
            _innerView: View,
            _innerInitialize: (PopupWindow?) -> Unit,
            _innerOnResumeAction: () -> Unit,
            _innerOnPauseAction: () -> Unit,
            _innerClickAction: () -> Unit,
            _innerDismissAction: () -> Unit,
        ) {


                // List equality compares elements in order, so the same URLs in the same order
                // skip the call entirely. Because the list starts empty, an empty videoUrls list
                // also returns here until something else has been shown.
                if (currentVideoUrls == videoUrls) {
                    return
                }
                currentVideoUrls.clear()
                currentVideoUrls.addAll(videoUrls)

                // Stops any edge-snap animation still moving the old window before it is replaced.
                pastedSidePreviewJob?.cancel()

                popupWindow?.dismiss()

                // The last argument makes the window not focusable, so the activity behind it
                // keeps input focus and the keyboard.
                popupWindow = PopupWindow(
                    _innerView,
                    width,
                    height,
                    false
                ).apply {
                    // With clipping disabled the window may be placed partly outside the screen,
                    // which the drag and off-screen cancel behaviour relies on.
                    isClippingEnabled = false
                    // The dismiss action runs for every dismissal, including the one from
                    // innerHidePopup and the dismiss of an old window when a new one replaces it.
                    setOnDismissListener {
                        _innerDismissAction.invoke()
                    }
                }

                // Detaches the previous call's observer so resume and pause callbacks from an
                // older preview do not also fire.
                lifecycleObserver?.let { previousObserver ->
                    observedLifecycle?.removeObserver(previousObserver)
                }
                // Forwards resume and pause to the caller's callbacks and tears the popup down on
                // destroy, so the window does not outlive the activity.
                val observer = LifecycleEventObserver { source, event ->
                    when (event) {
                        Lifecycle.Event.ON_RESUME -> {
                            _innerOnResumeAction.invoke()
                        }

                        Lifecycle.Event.ON_PAUSE -> {
                            _innerOnPauseAction.invoke()
                        }

                        Lifecycle.Event.ON_DESTROY -> {
                            innerHidePopup()
                        }

                        else -> {

                        }
                    }
                }
                (activity as? LifecycleOwner)?.lifecycle?.addObserver(observer)
                lifecycleObserver = observer
                observedLifecycle = (activity as? LifecycleOwner)?.lifecycle


                // These locals belong to this call and are captured by the touch listener below.
                // canClicked becomes true once a gesture has moved 10 px or more, and x and y are
                // the touch-down point. maxX and maxY are -1 until the first touch-down computes
                // them.
                var canClicked = false
                var x = -1f
                var y = -1f
                var maxX = -1
                var maxY = -1
                var keyboardHeight = 0

                // 사이즈 정보 저장
                fixedWidth = width
                fixedHeight = height

                val statusBarHeight = activity.getStatusBarHeight()
                // Seeds the position with the chosen corner's coordinates. For example, on the
                // right a width of 1080, a fixedWidth of 300 and marginRight 20 give x = 760.
                positionX = when (position) {
                    IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> marginLeft
                    else -> _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
                }
                positionY = when (position) {
                    IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.TOP_RIGHT -> statusBarHeight + marginTop
                    else -> _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                }

                // isCanceled marks that the last drag left the allowed area. isMoving tells a
                // fresh touch-down from a repeated one within the same gesture.
                var isCanceled = false
                var isMoving = false

                // The previous call's keyboard helper is detached, and a new one is built for
                // this call's window and callbacks.
                keyboardUtil?.detachKeyboardListeners()
                keyboardUtil = null
                if (keyboardUtil == null) {
                    keyboardUtil = IxmeRioKeyboardVisibilityUtil(
                        activity.window,
                        onShowKeyboard = { height, visibleBottom ->
                            if (height != 0) {
                                // Lifts the popup above the keyboard only when it would still
                                // clear the status bar. For example, positionY 1500, keyboard 800
                                // and fixedHeight 400 give 1500 - 800 + 200 = 900, which is above
                                // 60, so y becomes visibleBottom - 400 - marginBottom. Otherwise
                                // positionY is kept.
                                popupWindow?.update(
                                    positionX,
                                    if (positionY - height + (fixedHeight / 2) > statusBarHeight) visibleBottom - fixedHeight - marginBottom else positionY,
                                    fixedWidth,
                                    fixedHeight,
                                )
                                // The keyboard height is remembered so the drag bounds and the
                                // snap check can shrink the usable area by it.
                                keyboardHeight = height
                            }

                        },
                        onHideKeyboard = {
                            popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                            keyboardHeight = 0
                        }
                    )

                    // Registers the helper's own observer, if it has one, on the activity
                    // lifecycle so it can start and stop with the activity.
                    keyboardUtil?.lifecycleObserver?.let { keyboardObserver ->
                        (activity as? LifecycleOwner)?.lifecycle?.addObserver(keyboardObserver)
                    }
                }

                // With NO_GRAVITY the x and y are offsets from the screen's top-left corner. Top
                // positions start below the status bar. Bottom positions add the notch height and
                // subtract the bottom margin.
                when (position) {
                    IxmeRioPreviewPositionConfig.TOP_LEFT -> {
                        // 1. TOP_LEFT
                        popupWindow?.showAtLocation(
                            activity.window.decorView,
                            Gravity.NO_GRAVITY,
                            0 + marginLeft,
                            statusBarHeight + marginTop
                        )
                    }

                    IxmeRioPreviewPositionConfig.TOP_RIGHT -> {
                        // 2. TOP_RIGHT
                        popupWindow?.showAtLocation(
                            activity.window.decorView,
                            Gravity.NO_GRAVITY,
                            _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                            statusBarHeight + marginTop
                        )
                    }

                    IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                        // 3. BOTTOM_LEFT
                        popupWindow?.showAtLocation(
                            activity.window.decorView,
                            Gravity.NO_GRAVITY,
                            0 + marginLeft,
                            _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                        )
                    }

                    IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                        // 4. BOTTOM_RIGHT
                        popupWindow?.showAtLocation(
                            activity.window.decorView,
                            Gravity.NO_GRAVITY,
                            _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight,
                            _innerView.resources.displayMetrics.heightPixels - fixedHeight + activity.getNotchHeight() - marginBottom
                        )
                    }
                }
                // dx and dy keep the finger-to-popup offset across touch-downs; they stay 0 until
                // a touch-down arrives while isMoving is already true.
                _innerView.setOnTouchListener(object : View.OnTouchListener {
                    var dx = 0f
                    var dy = 0f
                    override fun onTouch(
                        view: View?,
                        event: MotionEvent?,
                    ): Boolean {
                        // Null views or events are consumed without any action.
                        if (view == null) return true
                        if (event == null) return true
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {

                                // Drag bounds are computed once per show call from the screen size
                                // minus the popup size. For example, 1080 - 300 gives maxX 780.
                                if (maxX < 0 || maxY < 0) {
                                    // 이동 가능 최대 X좌표
                                    maxX =
                                        _innerView.resources.displayMetrics.widthPixels - fixedWidth
                                    // 이동 가능 최대 Y좌표
                                    maxY =
                                        _innerView.resources.displayMetrics.heightPixels - fixedHeight
                                }
                                x = event.rawX
                                y = event.rawY

                                // A normal touch-down stores the window's current top-left as the position;
                                // a touch-down during a gesture still in progress instead updates
                                // the offsets used while moving.
                                if (!isMoving) {
                                    val location = IntArray(2)
                                    view.getLocationOnScreen(location)
                                    positionX = location[0]
                                    positionY = location[1]
                                    isMoving = true
                                } else {
                                    dx = positionX - event.rawX
                                    dy = positionY - event.rawY
                                }
                                // A new gesture starts as a possible tap until it moves 10 px or
                                // more.
                                canClicked = false


                                // Stops any running edge slide so the finger fully controls the
                                // window.
                                if (pastedSidePreviewJob != null) {
                                    pastedSidePreviewJob?.cancel()
                                    pastedSidePreviewJob = null
                                }
                            }

                            // On release, canClicked false means the finger never moved 10 px or
                            // more, so the gesture counts as a tap; otherwise it counts as a drag.
                            MotionEvent.ACTION_UP -> {
                                isMoving = false
                                if (canClicked.not()) {
                                    _innerClickAction.invoke()
                                    pastedSidePreviewJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                        // After a one-second wait the tapped popup is either
                                        // hidden, when isAutoClosed is true, or snapped to the
                                        // nearer side edge.
                                        delay(1000)
                                        if (isAutoClosed) {
                                            innerHidePopup()
                                        } else {
                                            // With maxX 780 the midpoint is 390, so x 300 goes to
                                            // marginLeft and x 500 goes to 780 - marginRight.
                                            positionX = if (positionX < maxX / 2) {
                                                // 왼쪽으로 이동
                                                marginLeft
                                            } else {
                                                // 오른쪽으로 이동
                                                maxX - marginRight
                                            } // X축 화면 가장자리 정렬을 해주어라

                                            // Pulls y below the status bar, or back above the
                                            // keyboard and notch area, when it has left the
                                            // vertical bounds.
                                            if (positionY < statusBarHeight) {
                                                positionY = statusBarHeight + marginTop
                                            } else if (positionY > maxY + activity.getNotchHeight() - keyboardHeight) {
                                                positionY =
                                                    maxY + activity.getNotchHeight() - keyboardHeight - marginBottom
                                            }

                                            popupWindow?.update(
                                                positionX,
                                                positionY,
                                                fixedWidth,
                                                fixedHeight
                                            )


                                        }
                                    }
                                    // Restores full opacity, clears the drag flags and notifies
                                    // the optional listener at once, before the delayed close or
                                    // snap runs.
                                    _innerView.alpha = 1f
                                    isCanceled = false
                                    canClicked = false
                                    listener?.onClick(_innerView)
                                    return true


                                } else {
                                    // In multi-window mode a drag release does nothing: there is
                                    // no snap and no cancel.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        if (activity.isInMultiWindowMode) {
                                            return true
                                        }
                                    }

                                    if (pastedSidePreviewJob != null) {
                                        pastedSidePreviewJob?.cancel()
                                    }

                                    // 가장 가까운 좌우 가장자리로 5ms마다 25px씩 이동
                                    pastedSidePreviewJob =
                                        (activity as? LifecycleOwner)?.lifecycleScope?.launch {


                                            // Animates from the last drag position in 25 px steps
                                            // every 5 ms, toward whichever side the popup's x is
                                            // nearer. The loop ends when the job cancels itself at
                                            // the margin or when a new touch cancels it.
                                            var curX = positionX

                                            for (i in 0 until Int.MAX_VALUE) {

                                                delay(5)

                                                if (curX < maxX / 2) {
                                                    // Moving left with marginLeft 20 from x 100 goes 75,
                                                    // 50, 25, 0; because 0 is below 20, it clamps to 20
                                                    // and stops.
                                                    if (curX >= marginLeft) {
                                                        curX -= 25
                                                        popupWindow?.update(
                                                            curX,
                                                            positionY,
                                                            fixedWidth,
                                                            fixedHeight
                                                        )
                                                    } else {
                                                        curX = marginLeft
                                                        positionX = curX
                                                        popupWindow?.update(
                                                            curX,
                                                            positionY,
                                                            fixedWidth,
                                                            fixedHeight
                                                        )
                                                        if (pastedSidePreviewJob != null) {
                                                            pastedSidePreviewJob?.cancel()
                                                        }
                                                    }

                                                } else {
                                                    // Moving right with a limit of 760 (maxX 780 minus
                                                    // marginRight 20) from x 750 steps to 775, which is
                                                    // past the limit, so it clamps to 760 and stops.
                                                    if (curX <= maxX - marginRight) {
                                                        curX += 25
                                                        popupWindow?.update(
                                                            curX,
                                                            positionY,
                                                            fixedWidth,
                                                            fixedHeight
                                                        )
                                                    } else {
                                                        curX = maxX - marginRight
                                                        positionX = curX
                                                        popupWindow?.update(
                                                            curX,
                                                            positionY,
                                                            fixedWidth,
                                                            fixedHeight
                                                        )
                                                        if (pastedSidePreviewJob != null) {
                                                            pastedSidePreviewJob?.cancel()
                                                        }
                                                    }
                                                }


                                            }

                                        }

                                    // A drag that ended outside the allowed area, which is only
                                    // tracked when disableSwipeOut is true, hides the popup after
                                    // the slide is started.
                                    if (isCanceled) {
                                        innerHidePopup()
                                    }
                                }
                                canClicked = false
                            }

                            // Multi-window mode blocks dragging altogether.
                            MotionEvent.ACTION_MOVE -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    if (activity.isInMultiWindowMode) {
                                        return true
                                    }
                                }
                                (activity as? LifecycleOwner)?.lifecycleScope?.launch {

                                    // Subtracting half the popup size centres the window under the
                                    // finger, shifted by dx and dy. For example, rawX 540 with dx
                                    // 0 and a width of 300 gives x 390.
                                    positionX = (event.rawX + dx).toInt() - fixedWidth / 2
                                    positionY = (event.rawY + dy).toInt() - fixedHeight / 2

                                    popupWindow?.update(positionX, positionY, fixedWidth, fixedHeight)
                                    if (disableSwipeOut) {
                                        // The allowed area is x from 0 to maxX and y from the
                                        // status bar down to maxY plus the notch, minus any open
                                        // keyboard.
                                        if ((positionX <= maxX && positionX >= 0) && (positionY <= (maxY + activity.getNotchHeight() - keyboardHeight) && positionY >= statusBarHeight)) {
                                            _innerView.alpha = 1f
                                            isCanceled = false
                                        } else {
                                            // It vibrates only on the first move that crosses out
                                            // of bounds, not on every move while outside. While
                                            // outside, the popup is shown at half opacity to
                                            // signal that releasing will close it.
                                            if (!isCanceled && canVibrated) {
                                                _innerView.context.apply {
                                                    vibrate(this)
                                                }
                                            }
                                            _innerView.alpha = 0.5f
                                            isCanceled = true
                                        }
                                    }
                                    // Once any move strays 10 px or more from the touch-down point
                                    // on either axis, the gesture stays a drag until release.
                                    if (canClicked.not()) {
                                        canClicked =
                                            !((event.rawX - x < 10 && event.rawX - x > -10) && ((event.rawY - y < 10) && (event.rawY - y) > -10))
                                    }
                                }
                            }

                            else -> {}
                        }
                        // Every event is consumed, so the popup view never passes touches to views
                        // below it.
                        return true
                    }
                })

                // Hands the fully set-up window to the caller last, after placement and the touch
                // listener are in place.
                _innerInitialize(popupWindow)

        }

        /**
         * Closes the current preview. Clearing the URL list lets a later show call with the same
         * URLs go through again. Dismissing the window also triggers the dismiss action passed to
         * innerShowPopup.
         */
        @JvmStatic
        fun innerHidePopup() {
            currentVideoUrls.clear()
            if (pastedSidePreviewJob != null) {
                pastedSidePreviewJob?.cancel()
            }
            popupWindow?.dismiss()
            popupWindow = null

        }
    }
}
