/*
 * Shows one lens-toggle button in lensLayout and lets callers switch cameras, either between two
 * lenses facing the same side or, through flip, between front and back. setData stores the camera
 * list and listener, then setCameraList rebuilds the button from the current camera id. A click or
 * a flip first calls the listener's onChange with the new id, then rebuilds the button around that
 * id. The click handlers and flip share flipLock, so only one switch runs at a time.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.toDp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class IxmeRioWebRTCCameraSelectorView @JvmOverloads constructor (
    context: Context?, attributeSet: AttributeSet? =null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr){

    private val cameraList = arrayListOf<IxmeRioWebRTCCameraData>()
    private var onCameraChangeListener: OnCameraChangeListener? = null
    /**
     * Starts at 1, so a flip made before setData picks a camera whose lensFacing is 0.
     */
    private var currentLensFacing = 1

    private val view by lazy {
        inflate(context, R.layout.view_webrtc_camera_selector_ixmerio, this)
    }

    private val lensLayout by lazy {
        view.findViewById<LinearLayout>(R.id.lensLayout)
    }

    // Set while a camera switch is in progress; released one second later
    val flipLock =  AtomicBoolean(false)

    /**
     * Clears lensLayout and inflates a fresh button each time. Cameras with lensFacing 1 go to the
     * front list and those with 0 go to the back list. The side comes from the camera matching
     * currentCameraId, and it stays front when there is no match.
     */
    private fun setCameraList(currentCameraId: String?) {
        var isFront = true

        val frontLensList: ArrayList<IxmeRioWebRTCCameraData> = arrayListOf()
        val backLensList: ArrayList<IxmeRioWebRTCCameraData> = arrayListOf()

        cameraList.forEach {
            when(it.lensFacing) {
                1 -> frontLensList.add(it)
                0 -> backLensList.add(it)
            }

            if(currentCameraId != null && it.id == currentCameraId) {
                isFront = it.lensFacing == 1
            }
        }

        lensLayout.removeAllViews()
        val selectorView = inflate(context, R.layout.view_webrtc_camera_selector_lens_ixmerio, null)
        val cameraSelectorView = selectorView.findViewById<ImageView>(R.id.cameraSelector)

        // Toggling needs exactly two lenses on the current side. Any other count gives a disabled
        // button with the default icon.
        when {
            isFront && frontLensList.size == 2 -> {
                val iconList = arrayOf(R.drawable.selector_webrtc_lens_ixmerio,R.drawable.selector_webrtc_wide_angle_ixmerio)
                // The front list is sorted ascending by first optical zoom, with 0 when a camera
                // has none. For zooms 2.0 and 1.0, the 1.0 camera is index 0 and the 2.0 camera is
                // index 1. Selecting the 2.0 camera then shows the wide-angle drawable.
                frontLensList.sortBy { data ->
                    data.opticalZooms.firstOrNull() ?: 0.toFloat()
                }

                // Returning here leaves lensLayout empty, because removeAllViews has already run.
                val firstCamera = frontLensList.firstOrNull { data ->
                    data.id == currentCameraId
                } ?: return

                val secondCameraId = frontLensList.firstOrNull { data ->
                    data.id != currentCameraId
                }?.id ?: return

                val selectedIndex = frontLensList.indexOfFirst { data ->
                    data.id == currentCameraId
                }

                cameraSelectorView.setOnClickListener {
                    // getAndSet returns the previous value, so a click during a running switch is
                    // ignored. The release is scheduled on the context's lifecycleScope and is
                    // cancelled along with that lifecycle.
                    if (flipLock.getAndSet(true)) return@setOnClickListener
                    (context as? LifecycleOwner)?.lifecycleScope?.launch {
                        delay(1000)
                        flipLock.set(false)
                    }

                    onCameraChangeListener?.onChange(secondCameraId)
                    // Rebuilding with the other id rebinds this click to the first id, so repeated
                    // clicks alternate between the two lenses.
                    setCameraList(secondCameraId)
                }

                cameraSelectorView.setImageResource(iconList[selectedIndex])
                cameraSelected(frontLensList, firstCamera.id)
            }
            !isFront && backLensList.size == 2 -> {
                val iconList = arrayOf(R.drawable.selector_webrtc_lens_ixmerio,R.drawable.selector_webrtc_wide_angle_ixmerio)

                if (backLensList.size != 2) return
                // The back list sorts by descending zoom, so the larger-zoom back lens is index 0
                // and gets the plain lens icon.
                backLensList.sortByDescending { data ->
                    data.opticalZooms.firstOrNull() ?: 0.toFloat()
                }
                val firstCamera = backLensList.firstOrNull { data ->
                    data.id == currentCameraId
                } ?: return

                val secondCameraId = backLensList.firstOrNull { data ->
                    data.id != currentCameraId
                }?.id ?: return

                val selectedIndex = backLensList.indexOfFirst { data ->
                    data.id == currentCameraId
                }
                cameraSelectorView.setOnClickListener {
                    if (flipLock.getAndSet(true)) return@setOnClickListener
                    (context as? LifecycleOwner)?.lifecycleScope?.launch {
                        delay(1000)
                        flipLock.set(false)
                    }
                    onCameraChangeListener?.onChange(secondCameraId)
                    setCameraList(secondCameraId)
                }

                cameraSelectorView.setImageResource(iconList[selectedIndex])
                cameraSelected(frontLensList, firstCamera.id)
            }
            else -> {
                cameraSelectorView.isEnabled = false
                cameraSelectorView.setImageResource(R.drawable.selector_webrtc_lens_ixmerio)
            }
        }

        (cameraSelectorView.layoutParams as MarginLayoutParams).apply {
            val margin = 8.toDp(context).toInt()
            setMargins(margin, margin, margin, margin)
            cameraSelectorView.layoutParams = this
        }

        lensLayout.addView(selectorView)
    }

    /**
     * Marks a child selected when the list entry at the same position has the given id. getOrNull
     * leaves any child beyond the list's end unselected.
     */
    private fun cameraSelected(list: List<IxmeRioWebRTCCameraData>, selectedCameraId: String?) {
        lensLayout.children.forEachIndexed { index, view ->
            val isSelected = selectedCameraId == list.getOrNull(index)?.id
            view.isSelected = isSelected
        }
    }

    /**
     * Replaces the list instead of appending to it. flip relies on the listener stored here to
     * report its switches.
     */
    fun setData(cameraId: String?, list: List<IxmeRioWebRTCCameraData>, currentLensFacing: Int, onCameraChangeListener: OnCameraChangeListener) {

        cameraList.clear()
        cameraList.addAll(list)
        this.currentLensFacing = currentLensFacing
        this.onCameraChangeListener = onCameraChangeListener
        setCameraList(cameraId)
    }

    fun flip() {
        if (flipLock.getAndSet(true)) return
        (context as? LifecycleOwner)?.lifecycleScope?.launch {
            delay(1000)
            flipLock.set(false)
        }

        // Takes the first camera of the opposite facing in list order. If there is none, flip
        // returns while the lock stays held for its second. currentLensFacing is updated before
        // the listener is notified.
        if(currentLensFacing == 1) {
            val backCamera = cameraList.firstOrNull() { data ->
                data.lensFacing == 0
            } ?: return
            currentLensFacing = 0
            onCameraChangeListener?.onChange(backCamera.id)
            setCameraList(backCamera.id)
        } else {
            val frontCamera = cameraList.firstOrNull() { data ->
                data.lensFacing == 1
            } ?: return
            currentLensFacing = 1
            onCameraChangeListener?.onChange(frontCamera.id)
            setCameraList(frontCamera.id)
        }
    }

    /**
     * onChange receives the id of the camera to switch to, before the button is rebuilt.
     */
    interface OnCameraChangeListener{
        fun onChange(cameraId: String)
    }
}
