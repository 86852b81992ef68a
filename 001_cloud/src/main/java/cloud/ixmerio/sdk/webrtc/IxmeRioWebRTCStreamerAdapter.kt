/*
 * Shows a fixed two-page list in a RecyclerView: a stream button at position 0 and a WebView that
 * loads the player page at position 1. The view type of each item equals its position. Full binds
 * reach holders through Binder, and attach and detach events reach them through ViewDetector. This
 * lets the button holder follow the three LiveData inputs only while it is on screen. The page
 * calls back into the app through a JavaScript bridge, and CLOSE hands the close request to
 * closeCallback on the WebView's UI thread.
 */
package cloud.ixmerio.sdk.webrtc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import cloud.ixmerio.sdk.common.view.IxmeRioZoomEffectLayout
import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse
import kotlinx.coroutines.launch

internal class IxmeRioWebRTCStreamerAdapter(
    private val owner: LifecycleOwner,
    private val accessKey: String?,
    private val campaignKey: String?,
    private val isInitLiveData: LiveData<Boolean>,
    private val readyProcessLiveData: LiveData<IxmeRioStreamerReadyResponse>,
    private val readyFailedLiveData: LiveData<Boolean>,
    private val streamButtonCallback: View.OnClickListener,
    private val closeCallback: () -> Unit,
) : ListAdapter<Int, ViewHolder>(
    object : DiffUtil.ItemCallback<Int>() {
        override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean {
            return oldItem == newItem
        }

        /**
         * Returning true means two equal Int items never count as changed, so a submitted list
         * causes no rebind for an item that is already present.
         */
        override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean {
            return true
        }
    }
) {

    companion object {
        private const val CONST_MAIN_POSITION = 0
        private const val CONST_WEB_POSITION = 1
    }

    interface Binder {
        fun onBind()
    }

    interface ViewDetector {
        fun onViewAttachedToWindow()
        fun onViewDetachedFromWindow()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            CONST_MAIN_POSITION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_webrtc_main_ixmerio, parent, false)
                MainViewHolder(view)
            }

            CONST_WEB_POSITION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_webrtc_web_ixmerio, parent, false)
                WebViewHolder(view)
            }

            else -> {
                throw IllegalStateException("Invalid view type")
            }
        }
    }

    // Only positions 0 and 1 are valid, which matches the fixed count of 2; for example, position
    // 1 maps to the web type.
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            CONST_MAIN_POSITION -> {
                CONST_MAIN_POSITION
            }

            CONST_WEB_POSITION -> {
                CONST_WEB_POSITION
            }

            else -> {
                throw IllegalStateException("Invalid view type")
            }
        }
    }

    // The count is fixed and does not depend on the submitted list, so submitList never changes
    // how many pages appear.
    override fun getItemCount(): Int {
        return 2
    }

    // Left empty because binding happens in the payload overload below; its super call only ends
    // up here.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        // A rebind that carries payloads skips onBind, so a partial update does not reload the
        // WebView's URL.
        if (payloads.isEmpty()) {
            if (holder is Binder) {
                holder.onBind()
            }
        }
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is ViewDetector) {
            holder.onViewAttachedToWindow()
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is ViewDetector) {
            holder.onViewDetachedFromWindow()
        }
    }

    private inner class WebViewHolder(itemView: View) : ViewHolder(itemView), Binder, ViewDetector {
        private val webView: WebView = itemView.findViewById(R.id.webView)

        init {
            // The page reaches this object as IxmeRioAppInterface, so renaming the string breaks
            // every call the page makes into the app.
            webView.addJavascriptInterface(WebViewInterface(webView, closeCallback), "IxmeRioAppInterface")
        }

        override fun onBind() {
            val context = itemView.context
            // Each full bind loads the URL again, so rebinding this holder restarts the page.
            val url = IxmeRioWebRTCStreamer.playerUrl(context, accessKey, campaignKey)
            webView.loadUrl(url)
        }

        override fun onViewAttachedToWindow() {

        }

        override fun onViewDetachedFromWindow() {

        }
    }

    private inner class MainViewHolder(itemView: View) : ViewHolder(itemView), Binder, ViewDetector {
        private val streamActionParentView: IxmeRioZoomEffectLayout = itemView.findViewById(R.id.streamActionParent)
        private val streamActionView: View = itemView.findViewById(R.id.streamAction)
        /**
         * Enabling or disabling the parent layout controls whether the stream button accepts
         * clicks.
         */
        private val isInitObserver = Observer<Boolean> {
            streamActionParentView.isEnabled = it
        }

        private val readyProcessObserver = Observer<IxmeRioStreamerReadyResponse> {
            // The selection change runs in the owner's lifecycleScope, so it is dropped once that
            // scope is cancelled on destroy.
            owner.lifecycleScope.launch {
                streamActionView.isSelected = true
            }
        }

        private val readyFailedObserver = Observer<Boolean> {
            owner.lifecycleScope.launch {
                streamActionView.isSelected = false
            }
        }

        override fun onBind() {

        }

        init {
            streamActionParentView.zoomView = streamActionView
            streamActionParentView.setZoomIn(true)
            // The click listener is set on the zoom parent and not on the inner streamAction view.
            streamActionParentView.setOnClickListener(streamButtonCallback)
        }

        override fun onViewAttachedToWindow() {
            // observeForever does not follow the owner's lifecycle, so each observer has to be
            // removed on detach. If set, the current value is delivered right away, so a
            // reattached button shows the latest state.
            isInitLiveData.observeForever(isInitObserver)
            readyProcessLiveData.observeForever(readyProcessObserver)
            readyFailedLiveData.observeForever(readyFailedObserver)
        }

        /**
         * Without this removal, the LiveData would keep holding this holder and keep updating
         * views that are no longer shown.
         */
        override fun onViewDetachedFromWindow() {
            isInitLiveData.removeObserver(isInitObserver)
            readyProcessLiveData.removeObserver(readyProcessObserver)
            readyFailedLiveData.removeObserver(readyFailedObserver)
        }
    }

    private class WebViewInterface(
        private val webView: WebView,
        private val closeCallback: () -> Unit,
    ) {
        @JavascriptInterface
        fun SYSTEM_INIT() {
        }

        @JavascriptInterface
        fun CLOSE() {
            // JavaScript interface methods are called on a WebView background thread, so the
            // callback is posted to the view's UI thread before it touches any views.
            webView.post {
                closeCallback()
            }
        }
    }
}
