/*
 * Shows a single floating preview popup at a time over an activity, and lets the user drag it, tap
 * it, slide it to a side or swipe it off the screen. innerShowPopup builds the popup, places it at
 * a corner or at a saved spot, ties it to the activity's lifecycle and keyboard, and installs the
 * touch handling; innerHidePopup removes the keyboard listeners, the pending job and the popup.
 * All state lives in the companion: the popup, its size and top-left position, the URL list that
 * drops repeated requests, and the job that slides or auto-closes the popup. Touch handlers,
 * keyboard callbacks and later calls all read and move these same values. Separate flags let other
 * code coordinate a full-screen transition, a custom next position and a swipe-out close.
 */
package cloud.ixmerio.sdk.common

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
import cloud.ixmerio.sdk.common.extension.getNotchHeight
import cloud.ixmerio.sdk.common.extension.getStatusBarHeight
import cloud.ixmerio.sdk.common.utils.IxmeRioKeyboardVisibilityUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keep stops a code shrinker from removing or renaming the class and its members.
 */
@Keep
internal class IxmeRioBasePreview {

    companion object {

        /**
         * Gives a 15 ms haptic pulse when a drag first crosses the swipe-out bounds.
         */
        private fun vibrate(context: Context) {
            val length = 15.toLong()
            // Amplitude is on the platform's 1 to 255 scale.
            val amplitude = 50

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // A one-element waveform with repeat index -1 plays the pulse once.
                vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(length), intArrayOf(amplitude), -1))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                @Suppress("DEPRECATION")
                vibrator?.vibrate(longArrayOf(0, length), -1)
            }
        }

        /**
         * The only popup; every new show dismisses the one before it, and innerHidePopup sets this
         * to null.
         */
        private var popupWindow: PopupWindow? = null
        /**
         * Rebuilt on each show, so its callbacks see that show's margins and status-bar height.
         */
        private var keyboardUtil: IxmeRioKeyboardVisibilityUtil? = null
        /**
         * Size of the current popup in pixels, set on each show and passed to every update call
         * from the keyboard callbacks and the drag code.
         */
        @JvmStatic
        var fixedWidth = 0
        @JvmStatic
        var fixedHeight = 0
        /**
         * Top-left of the popup in screen pixels. Dragging, sliding and the tap snap move it, and
         * the keyboard-hide callback puts the popup back here.
         */
        @JvmStatic
        var positionX = 0
        @JvmStatic
        var positionY = 0

        /**
         * The lifecycle observer of the latest show, kept so the next show can remove it from its
         * owner.
         */
        private var lifecycleObserver: LifecycleObserver? = null
        /**
         * Weak, so a closed activity is not held only by this reference.
         */
        private var lifecycleObserverOwner: WeakReference<LifecycleOwner>? = null

        /**
         * URLs of the popup now showing; every dismiss clears it, so only a live popup blocks a
         * repeat of the same list.
         */
        private val currentVideoUrls = mutableListOf<String>()

        /**
         * Either the edge slide after a drag or the one-second timer after a tap. A new touch, a
         * new show or innerHidePopup cancels it.
         */
        private var pastedSidePreviewJob: Job? = null

        /**
         * Set while a preview opens the full-screen player, so that a second click, or the in-app
         * PiP re-attaching, does not start another transition. The player or a failed open clears it.
         */
        private val transitioningFlag = AtomicBoolean(false)

        /**
         * Plain get and set over the same atomic flag. Unlike trySetTransitioningToFullscreen, the
         * setter does not look at the current value.
         */
        @JvmStatic
        var transitioningToFullscreen: Boolean
            get() = transitioningFlag.get()
            set(value) = transitioningFlag.set(value)

        /**
         * True while a full-screen transition is under way.
         */
        @JvmStatic
        fun isTransitioningToFullscreen(): Boolean = transitioningFlag.get()

        /**
         * Claims the transition: true when no transition was running and the flag is now set, false
         * when another one already holds it.
         */
        @JvmStatic
        fun trySetTransitioningToFullscreen(): Boolean = transitioningFlag.compareAndSet(false, true)

        /**
         * True when the last popup was closed by dragging it off the screen (swipe-out), false for
         * every other way of hiding it. A new popup starts as false.
         */
        private var lastDismissSwipeOut = false

        /**
         * The touch handler sets the flag just before innerHidePopup, so it already reads true
         * when the dismiss listener runs.
         */
        @JvmStatic
        fun wasLastDismissSwipeOut(): Boolean = lastDismissSwipeOut

        /**
         * A position, in screen pixels, that the next popups open at instead of the corner given by
         * their position setting; the in-app PiP passes its saved spot here before it re-attaches.
         * It stays in force until replaced, and (null, null) clears it.
         */
        private var nextInitialPositionX: Int? = null
        private var nextInitialPositionY: Int? = null

        /**
         * Both values must be non-null to take effect; a pair with one null places the popup as
         * (null, null) would.
         */
        @JvmStatic
        fun setNextInitialPosition(x: Int?, y: Int?) {
            nextInitialPositionX = x
            nextInitialPositionY = y
        }

        /**
         * True while a position set through [setNextInitialPosition] is in force; size updates then
         * keep that position rather than moving the popup back to its corner.
         */
        @JvmStatic
        fun isUsingCustomInitialPosition(): Boolean =
            nextInitialPositionX != null && nextInitialPositionY != null

        /**
         * The activity whose window was made not touchable while a transition runs; the preview
         * manager restores its touches when it resumes, then clears this.
         */
        private var notTouchableActivityRef: WeakReference<Activity>? = null

        /**
         * Held through a WeakReference, so the getter returns null once the activity has been
         * collected; setting null clears it as the method below does.
         */
        @JvmStatic
        var activityWithNotTouchableForTransition: Activity?
            get() = notTouchableActivityRef?.get()
            set(value) {
                notTouchableActivityRef = value?.let { WeakReference(it) }
            }

        @JvmStatic
        fun clearActivityWithNotTouchableForTransition() {
            notTouchableActivityRef = null
        }

        @JvmStatic
        fun isShowing(): Boolean {
            // False before any show and after innerHidePopup, because popupWindow is then null.
            return popupWindow?.isShowing ?: false
        }

        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            @IntRange(1) height: Int,
            @IntRange(1) width: Int,
            videoUrls: List<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            isAutoClosed: Boolean = true,
            canVibrated: Boolean = true,
            enabledSwipeOut: Boolean = true,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            onClickListener: View.OnClickListener? = null,
            _innerView: View,
            _innerInitialize: (PopupWindow) -> Unit,
            _innerOnResumeAction: () -> Unit,
            _innerOnPauseAction: () -> Unit,
            _innerClickAction: () -> Unit,
            _innerDismissAction: () -> Unit,
            _innerDestroyAction: () -> Unit

        ) {
            // List equality compares the URLs in order. A match keeps the popup already up and
            // only runs the destroy action. Because dismiss and a failed show clear the list, the
            // same URLs can open again after either one.
            if (currentVideoUrls == videoUrls) {
                _innerDestroyAction.invoke()
                return
            }

            // The pending job is cancelled first so it cannot move or hide the new popup.
            // Dismissing the old popup clears currentVideoUrls through its dismiss override, which
            // is why the new list is copied in only afterwards.
            pastedSidePreviewJob?.cancel()
            popupWindow?.dismiss()
            currentVideoUrls.clear()
            currentVideoUrls.addAll(videoUrls)
            lastDismissSwipeOut = false
            // The last argument makes the popup non-focusable, so key input stays with the
            // activity.
            val tempPopupWindow = object : PopupWindow(_innerView, width, height, false) {
                override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
                    // A finishing activity gets no popup.
                    if (activity.isFinishing) {
                        return
                    }
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            super.showAtLocation(parent, gravity, x, y)
                        } catch (e: Exception) {
                            // A failed show, for example when the window token is gone, clears the
                            // URL list so the same URLs are not dropped as a repeat next time.
                            currentVideoUrls.clear()
                        }
                    }
                }

                override fun dismiss() {
                    currentVideoUrls.clear()
                    // lifecycleScope is cancelled once the lifecycle reaches DESTROYED, so a
                    // coroutine launched then would never run; in that case, or while finishing,
                    // the window is removed directly.
                    if (activity.isFinishing || (activity as? LifecycleOwner)?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
                        try {
                            super.dismiss()
                        } catch (e: Exception) {
                        }
                        return
                    }
                    (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                        try {
                            super.dismiss()
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            tempPopupWindow.apply {
                // With clipping off, the popup can sit partly off the screen, which dragging and
                // the swipe-out bounds need.
                setClippingEnabled(false)
                // The listener fires when the platform dismiss runs, which can be later than the
                // call to dismiss().
                setOnDismissListener(_innerDismissAction)
            }
            popupWindow = tempPopupWindow

            // The old observer may belong to another activity; if that owner was collected there
            // is nothing to remove.
            lifecycleObserver?.let { lifecycleObserverOwner?.get()?.lifecycle?.removeObserver(it)}
            // During ON_DESTROY the owner's state already reads DESTROYED, so the hide below goes
            // through the direct dismiss path.
            val newLifecycleObserver: LifecycleObserver = LifecycleEventObserver { source, event ->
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
            (activity as? LifecycleOwner)?.lifecycle?.addObserver(newLifecycleObserver)
            lifecycleObserver = newLifecycleObserver
            lifecycleObserverOwner = (activity as? LifecycleOwner)?.let { WeakReference(it) }

            // -1 means not yet measured; the first ACTION_DOWN fills in the largest x and y that
            // keep the popup fully on screen.
            var maxX = -1
            var maxY = -1

            // Raw screen point of the last ACTION_DOWN, used for the 10 px tap threshold.
            var startX = -1f
            var startY = -1f

            fixedWidth = width
            fixedHeight = height

            // Lowest allowed top edge: the swipe-out check, the snap and the keyboard callback all
            // compare y with it.
            val statusBarHeight = activity.getStatusBarHeight()

            // The starting position is the chosen corner, and keyboard callbacks return to these
            // values until a drag changes them.
            // Example: 1080 px wide, fixedWidth 300, marginRight 20 gives x = 760 on the right. 2000
            // px tall, fixedHeight 400, notch 0, marginBottom 20 gives y = 1580 at the bottom.
            positionX = when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> marginLeft
                else -> _innerView.resources.displayMetrics.widthPixels - fixedWidth - marginRight
            }
            positionY = when (position) {
                IxmeRioPreviewPositionConfig.TOP_LEFT, IxmeRioPreviewPositionConfig.TOP_RIGHT -> statusBarHeight + marginTop
                else -> _innerView.resources.displayMetrics.heightPixels - fixedHeight + getNotchHeight(activity) - marginBottom
            }
            // A custom initial position (setNextInitialPosition) replaces the corner, for the first
            // placement below as well.
            val customX = nextInitialPositionX
            val customY = nextInitialPositionY
            // Both values must be set, or the corner position stays.
            if (customX != null && customY != null) {
                positionX = customX
                positionY = customY
            }

            var isMoving = false

            // Zero while no keyboard shows; otherwise it raises the bottom limit for swipe-out and
            // snapping by the keyboard's height.
            var keyboardHeight = 0

            // Built on every show. Its callbacks keep the statusBarHeight, marginBottom
            // and keyboardHeight of the call that created it. innerHidePopup also clears it so the
            // next show builds a fresh one.
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = null
            if(keyboardUtil == null){
                // The keyboard callback lifts the popup while its centre, moved up by the keyboard
                // height, stays below the status bar. Example: positionY 1580, keyboard 800,
                // fixedHeight 400 gives 1580 - 800 + 200 = 980, which is above a 60 px status bar,
                // so y becomes statusBarRect - 400 - marginBottom. positionX and positionY stay as
                // they were, so hiding the keyboard restores them.
                keyboardUtil = IxmeRioKeyboardVisibilityUtil(activity.window, onShowKeyboard = { keyboardH, statusBarRect ->
                    if (keyboardH != 0) {
                        popupWindow?.update(
                            positionX,
                            if (positionY - keyboardH + fixedHeight / 2 > statusBarHeight) {
                                statusBarRect - fixedHeight - marginBottom
                            } else {
                                positionY
                            },
                            fixedWidth,
                            fixedHeight
                        )
                        keyboardHeight = keyboardH
                    }
                }, onHideKeyboard = {
                    popupWindow?.update(
                        positionX,
                        positionY,
                        fixedWidth,
                        fixedHeight
                    )
                    keyboardHeight = 0
                }
                ).also {
                    (activity as? LifecycleOwner)?.lifecycle?.addObserver(it.lifecycleObserver)
                    // The util's lifecycle observer is registered before its listeners are
                    // attached.
                    it.attachKeyboardListeners()
                }
            }

            // Every branch passes the same coordinates already stored in positionX and positionY.
            if (customX != null && customY != null) {
                popupWindow?.showAtLocation(activity.window.decorView, Gravity.NO_GRAVITY, positionX, positionY)
            } else when (position) {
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
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth- marginRight,

                        statusBarHeight + marginTop
                    )
                }
                IxmeRioPreviewPositionConfig.BOTTOM_LEFT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        marginLeft,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + getNotchHeight(activity) - marginBottom
                    )
                }
                IxmeRioPreviewPositionConfig.BOTTOM_RIGHT -> {
                    popupWindow?.showAtLocation(
                        activity.window.decorView,
                        Gravity.NO_GRAVITY,
                        _innerView.resources.displayMetrics.widthPixels - fixedWidth- marginRight,
                        _innerView.resources.displayMetrics.heightPixels - fixedHeight + getNotchHeight(activity) - marginBottom
                    )
                }
            }

            // Replaces any earlier listener on the view.
            _innerView.setOnTouchListener(object : View.OnTouchListener {
                var dX = 0f
                var dY = 0f

                // Touch point inside the view at ACTION_DOWN. Subtracting it from the raw finger
                // point gives the popup's top-left, so the grabbed spot stays under the finger.
                // Example: grabbed at (50, 40), finger at (600, 900) puts the popup at (550, 860).
                var startEventX = 0f
                var startEventY = 0f

                // Becomes true once the finger has moved 10 px or more from the down point on
                // either axis. While it is false, ACTION_UP counts as a tap and moves do not
                // reposition the popup.
                var canClicked = false

                // True while the last move left the popup outside the swipe-out bounds; ACTION_UP
                // then closes the popup.
                var isCanceledFlag = false

                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Null views or events are consumed without any action.
                    if(v == null){
                        return true
                    }
                    if(event == null){
                        return true
                    }

                    when (event?.action) {

                        MotionEvent.ACTION_DOWN -> {
                            // Measured once from the display size. Example: 1080 px wide,
                            // fixedWidth 300 gives maxX 780.
                            if (maxX < 0 || maxY < 0) {
                                maxX =
                                    _innerView.resources.displayMetrics.widthPixels - fixedWidth
                                maxY =
                                    _innerView.resources.displayMetrics.heightPixels - fixedHeight
                            }
                            startEventX = event.x
                            startEventY = event.y

                            startX = event.rawX
                            startY = event.rawY

                            if (!isMoving) {
                                dX = positionX - event.rawX
                                dY = positionY - event.rawY
                                isMoving = true
                            } else {
                                dX = positionX - event.rawX
                                dY = positionY - event.rawY
                            }

                            // A new touch stops any slide or pending auto-close, so the finger
                            // takes over from where the popup is.
                            canClicked = false
                            pastedSidePreviewJob?.cancel()
                            pastedSidePreviewJob = null
                        }
                        MotionEvent.ACTION_UP -> {
                            isMoving = false
                            // Tap branch: runs the click action, then schedules the one-second
                            // follow-up.
                            if (!canClicked) {
                                _innerClickAction.invoke()

                                // After one second the popup either closes or, when isAutoClosed
                                // is false, snaps to a side and into the vertical bounds.
                                pastedSidePreviewJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                    delay(1000)
                                    if (isAutoClosed) {
                                        innerHidePopup()
                                    } else {
                                        // Example with maxX 780, margins 20: x 300 is below 390
                                        // and goes to 20; x 500 goes to 780 - 20 = 760.
                                        positionX = if (positionX < (maxX / 2)) {
                                            marginLeft
                                        } else {
                                            maxX - marginRight
                                        }
                                        // A y above the status bar moves down below it; a y past
                                        // the bottom limit, reduced by the keyboard height, moves
                                        // up to that limit minus marginBottom.
                                        if (positionY < statusBarHeight) {
                                            positionY = statusBarHeight + marginTop
                                        } else if (positionY > maxY + getNotchHeight(activity) - keyboardHeight) {
                                            positionY = maxY + getNotchHeight(activity) - keyboardHeight - marginBottom
                                        }
                                        popupWindow?.update(
                                            positionX,
                                            positionY,
                                            fixedWidth,
                                            fixedHeight,
                                        )
                                    }
                                }
                                // Undoes any dimming from small moves, so a tap never closes the
                                // popup as a swipe-out.
                                _innerView.alpha = 1f
                                isCanceledFlag = false
                                canClicked = false
                                // The listener is called by hand because this touch listener
                                // consumes every event, so the view's own click handling never
                                // runs.
                                onClickListener?.onClick(_innerView)
                                // Returning here skips the slide and swipe-out handling.
                                return true
                            }

                            // In multi-window mode a drag end neither slides nor closes the popup.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (activity.isInMultiWindowMode) {
                                    return true
                                }
                            }

                            pastedSidePreviewJob?.cancel()

                            // Slides the preview step by step to the nearest horizontal edge
                            pastedSidePreviewJob = (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                var tempPositionX = positionX
                                var tempPositionY = positionY
                                // The bound is never reached in practice. The loop ends when the
                                // job cancels itself at the edge, which makes the next delay
                                // throw, or when a touch, show or hide cancels it.
                                for(i in 0 until Int.MAX_VALUE){
                                    delay(5)
                                    // The side is chosen again on each step; stepping away from
                                    // the middle keeps it the same. Example: x 100, marginLeft 20
                                    // steps 75, 50, 25, 0, then the next step sets 20 and stops.
                                    if((tempPositionX) < (maxX / 2)){
                                        if(tempPositionX >= marginLeft){
                                            tempPositionX -= 25
                                            popupWindow?.update(
                                                tempPositionX,
                                                positionY,
                                                fixedWidth,
                                                fixedHeight
                                            )
                                        } else {
                                            popupWindow?.update(marginLeft, positionY, fixedWidth, fixedHeight)
                                            tempPositionX = marginLeft
                                            // Cancelling only marks the job; the rest of this pass
                                            // still runs, so positionX ends at the exact edge.
                                            pastedSidePreviewJob?.cancel()
                                        }
                                    } else {
                                        if(tempPositionX <= (maxX - marginRight)){
                                            tempPositionX += 25
                                            popupWindow?.update(
                                                tempPositionX,
                                                positionY,
                                                fixedWidth,
                                                fixedHeight
                                            )
                                        } else {
                                            popupWindow?.update(maxX - marginRight, positionY, fixedWidth, fixedHeight)
                                            tempPositionX = maxX - marginRight
                                            pastedSidePreviewJob?.cancel()
                                        }
                                    }

                                    // y is pulled in only when it lies inside a margin band.
                                    // Example: status bar 60, marginTop 20, y 70 becomes 80. A y
                                    // outside both bands is left alone.
                                    if (positionY >= statusBarHeight && positionY < (statusBarHeight + marginTop)) {
                                        tempPositionY = statusBarHeight + marginTop
                                        popupWindow?.update(
                                            tempPositionX,
                                            tempPositionY,
                                            fixedWidth,
                                            fixedHeight,
                                        )
                                    } else if ((positionY > maxY + getNotchHeight(activity) - keyboardHeight - marginBottom )&& positionY <= maxY + getNotchHeight(activity) - keyboardHeight) {
                                        // Bottom band example: maxY 1600, notch 0, no keyboard,
                                        // marginBottom 20 turns y 1590 into 1580.
                                        tempPositionY = maxY + getNotchHeight(activity) - keyboardHeight - marginBottom
                                        popupWindow?.update(
                                            tempPositionX,
                                            tempPositionY,
                                            fixedWidth,
                                            fixedHeight,
                                        )
                                    }
                                    // Written on every step, so a touch during the slide starts
                                    // from the popup's current spot.
                                    positionX = tempPositionX
                                    positionY = tempPositionY
                                }
                            }
                            // The slide job was just launched, and innerHidePopup cancels it along
                            // with the popup.
                            if (isCanceledFlag) {
                                lastDismissSwipeOut = true
                                innerHidePopup()
                            }
                            canClicked = false
                        }
                        MotionEvent.ACTION_MOVE -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (activity.isInMultiWindowMode) {
                                    return true
                                }
                            }
                            (activity as? LifecycleOwner)?.lifecycleScope?.launch {
                                // The popup's new top-left; it is stored even below the threshold,
                                // so the bounds check and a later snap use the finger's spot.
                                positionX = event.rawX.toInt() - startEventX.toInt()
                                positionY = event.rawY.toInt() - startEventY.toInt()
                                // The popup only follows the finger after the threshold check at
                                // the end of an earlier move passed.
                                if (canClicked) {
                                    popupWindow?.update(
                                        positionX,
                                        positionY,
                                        fixedWidth,
                                        fixedHeight
                                    )
                                }

                                if (enabledSwipeOut) {
                                    // Out of bounds means left of 0, right of maxX, above the
                                    // status bar, or below the bottom limit reduced by the
                                    // keyboard height. The pulse fires only on entering that zone,
                                    // and the popup is dimmed to half opacity while it stays
                                    // there.
                                    if (positionX < 0 || (positionX > maxX) || (positionY < statusBarHeight) || positionY > maxY + getNotchHeight(activity) - keyboardHeight) {
                                        if (isCanceledFlag == false) {
                                            if (canVibrated) {
                                                vibrate(_innerView.context)
                                            }
                                        }
                                        _innerView.alpha = 0.5f
                                        isCanceledFlag = true
                                    } else {
                                        _innerView.alpha = 1f
                                        isCanceledFlag = false
                                    }
                                }
                                if (canClicked == false) {
                                    // Once true, it stays true until the next down or up. Example:
                                    // down at x 500, a move to 508 keeps it false; a move to 511
                                    // sets it.
                                    canClicked =
                                        !(event.rawX - startX < 10.0f && event.rawX - startX > -10f && event.rawY - startY < 10.0f && event.rawY - startY > -10.0f)
                                }
                            }
                        }
                    }
                    // Consuming every event keeps later events of the gesture coming to this
                    // listener.
                    return true
                }
            })
            // Runs after the show request and the listeners are in place, with the same popup that
            // popupWindow holds.
            _innerInitialize.invoke(tempPopupWindow)
        }

        /**
         * The form IxmeRioPreview shows its popups with: [view] is the wrapper holding the preview,
         * [onShow] runs with the popup once it is shown, and [onDismiss] when it is dismissed.
         * Resume and pause need no hook here because the preview observes the activity's lifecycle
         * itself. A tap runs [onClick], then [onClickListener].
         *
         * The popup is placed from the status-bar and notch offsets, whatever [canUseSystemInset]
         * says, and it has no close button, resize step or PiP step of its own, so
         * [onCloseButtonClick], [onResized] and [onPipMode] are not called from here (the preview's
         * own close button closes it). [onClose] runs when the same URLs are shown again while the
         * popup is up, which keeps the popup and drops the new request.
         */
        @JvmStatic
        fun innerShowPopup(
            activity: Activity,
            @IntRange(1) height: Int,
            @IntRange(1) width: Int,
            urlSet: Collection<String>,
            marginTop: Int,
            marginBottom: Int,
            marginLeft: Int,
            marginRight: Int,
            canUseSystemInset: Boolean,
            canVibrated: Boolean = true,
            enabledSwipeOut: Boolean = true,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
            onClickListener: View.OnClickListener? = null,
            view: View,
            onShow: (PopupWindow) -> Unit,
            onCloseButtonClick: () -> Unit,
            onResized: () -> Unit,
            onDismiss: () -> Unit,
            onPipMode: () -> Unit,
            onClose: () -> Unit,
            onClick: () -> Unit = {}
        ) {
            // isAutoClosed is not passed, so it keeps its default of true: a tap on a popup shown
            // this way closes it one second later.
            innerShowPopup(
                activity = activity,
                height = height,
                width = width,
                videoUrls = urlSet.toList(),
                marginTop = marginTop,
                marginBottom = marginBottom,
                marginLeft = marginLeft,
                marginRight = marginRight,
                canVibrated = canVibrated,
                enabledSwipeOut = enabledSwipeOut,
                position = position,
                onClickListener = onClickListener,
                _innerView = view,
                _innerInitialize = onShow,
                _innerOnResumeAction = {},
                _innerOnPauseAction = {},
                _innerClickAction = onClick,
                _innerDismissAction = onDismiss,
                _innerDestroyAction = onClose
            )
        }

        @JvmStatic
        fun innerHidePopup() {
            // Detaching first stops keyboard callbacks from updating a popup that is being closed.
            keyboardUtil?.detachKeyboardListeners()
            keyboardUtil = null

            pastedSidePreviewJob?.cancel()
            // The dismiss override clears currentVideoUrls, so the same URLs can be shown again
            // later.
            popupWindow?.dismiss()
            // With the field null, isShowing returns false and update calls made through
            // popupWindow do nothing.
            popupWindow = null
        }
    }
}
