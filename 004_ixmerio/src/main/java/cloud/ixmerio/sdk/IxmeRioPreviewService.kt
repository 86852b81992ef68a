/*
 * Shows a draggable floating preview window over other apps and reports taps and closes to a
 * listener supplied by the caller. onCreate inflates the layout, builds overlay window params
 * anchored at the bottom-right corner and adds the view to the WindowManager. It also registers a
 * process lifecycle observer, a local broadcast receiver and a LiveData observer, and onDestroy
 * removes each of them. Binding stores the campaign key and returns a binder that exposes the
 * service's public start, show, hide and listener methods. On release, a drag either closes the
 * preview when it is faded, reports a tap, or snaps the window to a side edge.
 */
package cloud.ixmerio.sdk

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cloud.ixmerio.sdk.extension.debug
import cloud.ixmerio.sdk.utils.KeyboardHeightProviderForPreview

class IxmeRioPreviewService : Service() {

    /**
     * Returns the outer service, so an in-process client that binds can call its public methods
     * directly.
     */
    inner class PreviewBinder: Binder() {
        fun service() : IxmeRioPreviewService {
            return this@IxmeRioPreviewService
        }
    }
    /**
     * Set to null in onDestroy, so isBind reports false from then on.
     */
    private var binder: IBinder? = PreviewBinder()
    private var windowManager: WindowManager? = null
    private var windowParam: WindowManager.LayoutParams? = null
    private var view : View? = null
    private var preview: IxmeRioPreview? = null
    private lateinit var keyboardHeightProvider: KeyboardHeightProviderForPreview
    /**
     * Raw screen coordinates at ACTION_DOWN, paired with the window offsets saved at that moment
     * in prevX/prevY.
     */
    private var startX = 0f
    private var startY = 0f
    private var prevX = 0
    private var prevY = 0
    /**
     * Largest offsets that keep the view fully on screen. The value -1 means not yet computed;
     * they are filled on the first touch-down, once the view has a laid-out size.
     */
    private var maxX = -1
    private var maxY = -1
    /**
     * Separates a tap from a drag: set during ACTION_MOVE and reset on ACTION_UP.
     */
    private var isMoved = false
    interface Listener {
        fun onTouched(context: Context, campaignKey: String)
        fun onClose()
    }
    /**
     * Stays null until setOnPreviewTouchListener is called, so until then taps and closes go
     * unreported.
     */
    private var listener : Listener? = null


    companion object {
        const val ACTION_CLOSE = "cloud.ixmerio.sdk.ACTION_CLOSE"
        const val ACTION_RESUME = "cloud.ixmerio.sdk.PREVIEW_RESUME"
        const val ACTION_HIDE = "cloud.ixmerio.sdk.PREVIEW_HIDE"
    }

    /**
     * Passes IxmeRio.isUsedCloseButton to the preview's close button; show() also calls it
     * directly with the current value.
     */
    private val closeObserve = Observer<Boolean> {
        preview?.useCloseButton(it)
    }

    /**
     * Takes the "ck" extra as the campaign key, or an empty string when it is missing. A null
     * intent leaves the key unchanged.
     */
    override fun onBind(intent: Intent?): IBinder? {
        intent?.let {
            IxmeRio.setCampaignKey(it.getStringExtra("ck") ?: "")
        }
        return binder
    }

    /**
     * Follows the foreground state of the whole app process, not of any single activity.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when(event) {
            Lifecycle.Event.ON_START -> Handler(Looper.getMainLooper()).postDelayed({ show() }, 500)
            Lifecycle.Event.ON_STOP -> hide()
            Lifecycle.Event.ON_DESTROY -> preview?.release()
            else -> {}
        }
    }

    /**
     * Always consumes the event. Because gravity is BOTTOM|RIGHT, x grows leftward and y grows
     * upward, so moves are subtracted from the saved offsets.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener = OnTouchListener { _, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (maxX == -1)
                    setMaxPosition()
                startX = event.rawX
                startY = event.rawY
                windowParam?.let {
                    prevX = it.x
                    prevY = it.y
                }
            }
            MotionEvent.ACTION_UP -> {
                // A half-transparent preview (dragged outside) is closed on release
                if (view?.alpha != 1f) {
                    listener?.onClose()
                }
                else if (!isMoved) {
                    // With no campaign key, the listener returns early and no tap is reported.
                    listener?.onTouched(this, IxmeRio.campaignKey ?: return@OnTouchListener true)
                } else {
                    windowParam?.let { param ->
                        val wm = resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_width)
                        // Clamps the window into [0, maxX] × [0, maxY], so a slight overshoot that
                        // did not fade the view still lands on screen.
                        if (param.x > maxX) param.x = maxX
                        if (param.y > maxY) param.y = maxY
                        if (param.x < 0) param.x = 0
                        if (param.y < 0) param.y = 0
                        val metrics = DisplayMetrics()
                        windowManager?.defaultDisplay?.getMetrics(metrics)
                        // Snap to the nearer horizontal edge
                        if ((param.x + wm / 2) < metrics.widthPixels / 2)
                            param.x = 0
                        else
                            param.x = maxX
                    }
                    windowManager?.updateViewLayout(view, windowParam)
                }
                isMoved = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Total travel since ACTION_DOWN is applied to the saved offsets rather than
                // per-event deltas, so rounding does not build up.
                val moveX = event.rawX - startX
                val moveY = event.rawY - startY

                windowParam?.let {
                    it.x = (prevX - moveX).toInt()
                    it.y = (prevY - moveY).toInt()
                }

                // Runs before updateViewLayout, so flags and alpha match the new offset.
                checkOutSide()
                windowManager?.updateViewLayout(view, windowParam)
                if (!isMoved)
                    // Only horizontal travel beyond 10 px counts as a drag. Once true, it stays
                    // true until ACTION_UP.
                    isMoved = !(event.rawX - startX < 10 && event.rawX - startX > -10)

            }
        }

        true
    }

    /**
     * Lets other components in the process drive the overlay through LocalBroadcastManager.
     * ACTION_CLOSE only forwards to the listener.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                ACTION_RESUME -> show()
                ACTION_HIDE -> hide()
                ACTION_CLOSE -> listener?.onClose()
            }
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_CLOSE)
        intentFilter.addAction(ACTION_RESUME)
        intentFilter.addAction(ACTION_HIDE)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter)
    }

    /**
     * Display size minus the view's current size, computed only while maxX is still -1.
     */
    private fun setMaxPosition() {
        val metrics = DisplayMetrics()
        windowManager?.defaultDisplay?.getMetrics(metrics)
        view?.let {
            maxX = metrics.widthPixels
            maxX -= it.width
            maxY = metrics.heightPixels
            maxY -= it.height

        }
    }

    /**
     * The margin is a tenth of the preview dimension. For example, with wm 300, x above maxX + 30
     * or below -30 fades the view to 0.5, which ACTION_UP treats as a close. Both branches rewrite
     * the flags to a fixed value and keep FLAG_SECURE only if it was already set.
     */
    private fun checkOutSide() {
        val wm = resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_width)
        val hm = resources.getDimensionPixelOffset(R.dimen.ixmerio_preview_height)
        windowParam?.let { param ->
            var outSideAlpha = false

            if (param.x > (maxX + wm / 10))
                outSideAlpha = true
            if (param.y > (maxY + hm / 10))
                outSideAlpha = true
            if (param.x < (0 - wm / 10))
                outSideAlpha = true
            if (param.y < (0 - hm / 10))
                outSideAlpha = true
            view?.let {
                if (outSideAlpha) {
                    param.flags = 0x40228 or (param.flags and WindowManager.LayoutParams.FLAG_SECURE)
                    windowManager?.updateViewLayout(it, param)
                    it.alpha = 0.5f
                } else {
                    param.flags = 0x40028 or (param.flags and WindowManager.LayoutParams.FLAG_SECURE)
                    windowManager?.updateViewLayout(it, param)
                    it.alpha = 1f
                }
            }
        }
    }

    /**
     * Needs the inflated view, so it must run after inflation; its callbacks only log.
     */
    private fun initKeyboardHeightProvider() {
        keyboardHeightProvider = KeyboardHeightProviderForPreview(
            applicationContext,
            view
        )
        keyboardHeightProvider.listener = object :
            KeyboardHeightProviderForPreview.OnKeyboardListener {
            override fun onShow(height: Int, orientation: Int) {
                debug("KeyboardHeightProvider::onShow($height, $orientation)")
            }

            override fun onHide() {
                debug("KeyboardHeightProvider::onHide()")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Each registration from here on has a matching removal in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        registerReceiver()
        IxmeRio.isUsedCloseButton.observeForever(closeObserve)
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT

        var flag = 0

        flag = flag or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        flag = flag or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH

        // Blocks screenshots and recording of the overlay unless player screen capture is enabled.
        if (!IxmeRio.isPlayerScreenCaptureEnabled()) {
            flag = flag or WindowManager.LayoutParams.FLAG_SECURE
        }

        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the view through.
        windowParam = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            flag or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        windowParam?.gravity = Gravity.BOTTOM or Gravity.RIGHT

        // Inflated with no parent, because the WindowManager holds the view.
        view = inflater.inflate(R.layout.view_preview_service_ixmerio, null)
        view?.let {
            it.setOnTouchListener(touchListener)
            preview = it.findViewById(R.id.ixmerioPlayerView)
        }
        // The preview's own close control goes through the same listener as drag-to-close.
        preview?.setOnCloseListener(object: IxmeRioPreview.OnCloseListener {
            override fun onClosed(view: IxmeRioPreview) {
                listener?.onClose()
            }
        })
        // The view is attached before the keyboard provider is created and resumed.
        windowManager?.addView(view, windowParam)
        initKeyboardHeightProvider()
        keyboardHeightProvider.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        IxmeRio.isUsedCloseButton.removeObserver(closeObserve)
        // keyboardHeightProvider is always assigned in onCreate, so it is initialized by this
        // point.
        keyboardHeightProvider.onPause()
        keyboardHeightProvider.onDestroy()
        preview?.release()
        // Clears the view and manager references, so later show/hide calls only reach preview.
        if (windowManager != null) {
            if (view != null) {
                (windowManager as WindowManager).removeView(view)
                view = null
            }
            windowManager = null
        }
        binder = null
    }

    fun isBind() = binder != null
    /**
     * Appends "&preview=1" as is; for example, "x?a=1" becomes "x?a=1&preview=1".
     */
    fun start(url: String?) {
        preview?.start(url + "&preview=1")
    }
    /**
     * The referrer is added unencoded, for example "&referrer=home&preview=1". A call with one
     * argument resolves to the overload above.
     */
    fun start(url: String?, referrer: String? = null) {
        if (referrer != null)
            preview?.start(url + "&referrer=" + referrer + "&preview=1")
        else
            preview?.start(url + "&preview=1")
    }
    /**
     * Called on app foreground and on ACTION_RESUME. It reapplies the close-button value (false
     * when unset), shows the view and retries the preview.
     */
    fun show() {
        closeObserve.onChanged(IxmeRio.isUsedCloseButton.value ?: false)
        view?.visibility = View.VISIBLE
        preview?.retry()
    }
    /**
     * Called on app background and on ACTION_HIDE. GONE also takes the view out of layout.
     */
    fun hide() {
        view?.visibility = View.GONE
        preview?.stop()
    }
    /**
     * Replaces any earlier listener; on a tap the service itself is passed as the context.
     */
    fun setOnPreviewTouchListener(
        touchCallback: (context: Context, campaignKey: String) -> Unit,
        closeCallback: () -> Unit
    ) {
        listener = object : Listener {
            override fun onTouched(context: Context, campaignKey: String) {
                touchCallback.invoke(context, campaignKey)
            }

            override fun onClose() {
                closeCallback.invoke()
            }
        }
    }
}
