/*
 * Hosts the shortform uploader web page in a WebView and connects it to the shared handler from
 * IxmeRioShortformUploader. The view model supplies the base URL. Each emission runs initWebView,
 * which installs the page client and the JavaScript bridge, then loads the URL with the JSON
 * payload. Bridge callbacks and page events go to the handler, and view model errors reach
 * handler.onError. The back key goes to the page once it is initialized and the device is online.
 */
package cloud.ixmerio.sdk.editor.upload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView

import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioNetworkChecker
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import cloud.ixmerio.sdk.common.webview.IxmeRioWebViewClient
import cloud.ixmerio.sdk.editor.IxmeRioEditorBaseActivity
import cloud.ixmerio.sdk.editor.extension.appendQueryParameter
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader.Companion.data
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader.Companion.handler
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

class IxmeRioShortformUploaderActivity: IxmeRioEditorBaseActivity() {
    companion object {
        internal fun intent(context: Context): Intent {
            return Intent(context, IxmeRioShortformUploaderActivity::class.java)
        }
    }

    private val contentWebView: IxmeRioBaseWebView by lazy { findViewById(R.id.shortformUploadContentWebView) }

    private val viewModel: IxmeRioShortformUploaderViewModel by lazy {
        IxmeRioShortformUploaderViewModel(lifecycle)
    }

    /**
     * The bridge is created on first use, so the WebView it wraps is looked up only after
     * setContentView has run in onCreate.
     */
    private val bridgeInterface by lazy {
        IxmeRioShortformUploaderWebInterface(
            contentWebView,
            object : IxmeRioShortformUploadContentWebBridgeListener {
                override fun onOpenVideoEditor(messenger: IxmeRioShortformUploaderMessenger) {
                    handler.onOpenVideoEditor(this@IxmeRioShortformUploaderActivity, messenger)
                }

                override fun onOpenCoverPicker(ixmeRioShortformData: IxmeRioShortformData?) {
                    // Cover picker and preview requests without shortform data are dropped and
                    // never reach the handler.
                    ixmeRioShortformData?.let {
                        handler.onOpenCoverPicker(this@IxmeRioShortformUploaderActivity, it)
                    }
                }

                override fun onPlayVideoPreview(ixmeRioShortformData: IxmeRioShortformData?) {
                    ixmeRioShortformData?.let {
                        handler.onPlayPreview(this@IxmeRioShortformUploaderActivity, it)
                    }
                }

                override fun onError(error: IxmeRioCommonError) {
                    handler.onError(this@IxmeRioShortformUploaderActivity, error)
                }

                // Closing from the page finishes the activity directly, and the handler is not
                // told.
                override fun onClose() {
                    finish()
                }

                override fun onSuccess() {
                    handler.onSuccess(this@IxmeRioShortformUploaderActivity)
                }

            }
        )
    }


    /**
     * Guards the forever observer, so a repeated baseUrl emission does not add a second one and
     * double every event.
     */
    private var eventObserverRegistered = false

    private fun initWebView(baseUrl: String) {
        if (!eventObserverRegistered) {
            eventObserverRegistered = true
            bridgeInterface.onEventLiveData.observeForever {
                // Null events are skipped, so the handler only sees events that carry a command
                // and payload.
                if (it == null) return@observeForever
                val command = it.command
                val payload = it.payload
                handler.onEvent(this, command, payload)
            }
        }

        contentWebView.webViewClient = object :
            IxmeRioWebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Setup runs only until the bridge reports the page initialized, so later visible
                // commits do not set up the editor again.
                if (!bridgeInterface.pageInitializedFlow.value) {
                    val shortsId = data.shortsId
                    // The editor is always initialized. When data holds a shortsId, the page is
                    // also told to show the edit page for that shortform.
                    if (shortsId == null) {
                        bridgeInterface.initializeEditor()
                    }else{
                        bridgeInterface.initializeEditor()
                        bridgeInterface.showEditPageWithShorts(shortsId)
                    }
                }
            }
        }
        // Removing the interface first lets a repeated initWebView replace the binding under the
        // same name.
        contentWebView.removeJavascriptInterface("IxmeRioBridgeInterface")
        contentWebView.addJavascriptInterface(bridgeInterface, "IxmeRioBridgeInterface")
        // The payload is appended to the base URL's query, and any query the URL already has is
        // kept.
        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter(this, data.ui)
            .toString()
        contentWebView.loadUrl(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shortform_upload_ixmerio)
        // Errors that are not IxmeRioCommonError are only logged and never reach the handler.
        viewModel.error.observe(this) {
            val uploadError: IxmeRioCommonError? = it as? IxmeRioCommonError
            if(uploadError==null){
                errorIxmeRioLog(it.toString())
            }else{
                handler.onError(this, uploadError)
            }
        }

        // Each emitted URL reinitializes the WebView and reloads the page.
        viewModel.baseUrl.observe(this) { url->
            initWebView(url)
        }
    }

    override fun onBackPressed() {
        // The page handles back only when online and initialized. Otherwise back falls through to
        // the base activity's behavior.
        if(IxmeRioNetworkChecker.isConnect(this)&&bridgeInterface.pageInitializedFlow.value) {
            bridgeInterface.onClickSystemBackButton()
        }
        else {
            super.onBackPressed()
        }
    }
}
