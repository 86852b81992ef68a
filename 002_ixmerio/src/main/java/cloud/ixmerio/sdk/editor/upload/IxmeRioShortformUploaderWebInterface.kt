/*
 * Bridges a WebView-hosted shortform upload editor and the native host in both directions.
 * Outgoing calls build JavaScript strings and run them with evaluateJavascript, discarding the
 * result. Incoming events arrive through the JavascriptInterface method as a JSON event plus an
 * optional JSON payload. They are handled on the UI thread, forwarded to onEventLiveData, and
 * dispatched by command name to the listener or to pageInitializedFlow.
 */
package cloud.ixmerio.sdk.editor.upload

import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.utils.IxmeRioSingleLiveData
import cloud.ixmerio.sdk.editor.extension.toMap

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/**
 * @suppress
 *
 */
@Keep
internal class IxmeRioShortformUploaderWebInterface(private val webView: WebView, private val listener: IxmeRioShortformUploaderBaseListener) {
    /**
     * The enum name becomes a single-quoted JS string and the message JSON is spliced in unquoted;
     * optional chaining makes the call do nothing if the page has not defined the manager yet.
     */
    private fun sendMessage(type: IxmeRioShortformUploaderEvent, message: IxmeRioShortformUploaderBaseMessage) {
        val json = message.toJson()
        val script =
            "window.cloud?.ixmerio?.ExternalMessageManager?.send('${type.name}', ${json})"
        webView.evaluateJavascript(script) {

        }
    }

    internal fun showEditPage(editorData: IxmeRioShortformUploaderData) {
        sendMessage(IxmeRioShortformUploaderEvent.SET_SHOW_UGC_EDIT_PAGE, editorData.toWeb())
    }

    fun showEditPageWithShorts(id: String) {
        sendMessage(IxmeRioShortformUploaderEvent.SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS, ShortsInfo(shorts = ShortsId(id)))
    }

    fun onClickSystemBackButton() {
        sendMessage(IxmeRioShortformUploaderEvent.ON_CLICK_SYSTEM_BACK_BUTTON, EmptyMessage())
    }

    private val _pageInitializedFlow : MutableStateFlow<Boolean> = MutableStateFlow(false)
    val pageInitializedFlow: StateFlow<Boolean> = _pageInitializedFlow

    val onEventLiveData: IxmeRioSingleLiveData<IxmeRioShortformUploaderOnEventData> = IxmeRioSingleLiveData()

    @Keep
    @JavascriptInterface
    fun onReceiveIxmerioShortsEvent(ixmerioEvent: String, payload: String?) {
        // JavascriptInterface calls run off the main thread, so the work is posted to the
        // WebView's thread, where setting the LiveData value and calling the listener are allowed.
        webView.post {
            val ixmerioEventJson = JSONObject(ixmerioEvent)
            // getString and getJSONObject throw when name or metadata is missing.
            val cmdName = ixmerioEventJson.getString("name")
            val metadata = ixmerioEventJson.getJSONObject("metadata")
            if (metadata.get("type") == IxmeRioShortformUploaderEvent.INTERNAL_MESSAGE) {
                return@post
            }
            // The value is set only while observed, so an event that arrives with no observer is
            // not stored for a later one.
            if(onEventLiveData.hasObservers()) {
                onEventLiveData.value = IxmeRioShortformUploaderOnEventData(cmdName, payload.toMap())
            }

            // Only listeners that also implement the content bridge interface receive this; the
            // messenger's upload(shortId) sends SET_SHOW_UGC_EDIT_PAGE_WITH_SHORTS back into the
            // page.
            if (cmdName == IxmeRioShortformUploaderEvent.SDK_UGC_CLICK_VIDEO_EDIT.name) {
                (listener as? IxmeRioShortformUploadContentWebBridgeListener)?.onOpenVideoEditor(object : IxmeRioShortformUploaderMessenger {
                    override fun upload(shortId: String) {
                        showEditPageWithShorts(shortId)
                    }
                })

            } else if (cmdName == IxmeRioShortformUploaderEvent.SDK_UGC_CLICK_VIDEO_PLAY.name) {

                // A null or unparsable payload yields null, so the listener gets a null item
                // instead of an exception.
                val shortformItem: ShortsDetailInfo? = try {
                    if (payload == null) null else GsonBuilder().serializeNulls().create().fromJson(payload, object : TypeToken<ShortsDetailInfo>() {}.type)
                } catch (e: java.lang.Exception) {
                    null
                }
                listener.onPlayVideoPreview(shortformItem?.shorts)

            } else if (cmdName == IxmeRioShortformUploaderEvent.SDK_UGC_CLICK_COVER_CHANGE.name) {

                val shortformItem: ShortsDetailInfo? = try {
                    if (payload == null) null else GsonBuilder().serializeNulls().create().fromJson(payload, object : TypeToken<ShortsDetailInfo>() {}.type)
                } catch (e: java.lang.Exception) {
                    null
                }

                (listener as? IxmeRioShortformUploadContentWebBridgeListener)?.onOpenCoverPicker(shortformItem?.shorts)

            } else if (cmdName == IxmeRioShortformUploaderEvent.SDK_UGC_UPLOAD_COMPLETE.name) {

                listener.onSuccess()
            } else if (cmdName == IxmeRioShortformUploaderEvent.ON_SHORTFORM_UGC_EDIT_INITIALIZED.name) {

                // StateFlow keeps the latest value, so collectors that start later still see true;
                // nothing here resets it.
                _pageInitializedFlow.value = true
            } else if (cmdName == IxmeRioShortformUploaderEvent.CLOSE_UGC_LIST_PAGE.name || cmdName == IxmeRioShortformUploaderEvent.CLOSE_SHORTFORM_UGC_DETAIL.name) {
                listener.onClose()
            } else if (cmdName == IxmeRioShortformUploaderEvent.SDK_UGC_NETWORK_ERROR.name) {
                val errorMessage: ErrorMessage? = try {
                    if (payload == null) null else GsonBuilder().serializeNulls().create().fromJson(payload, object : TypeToken<ErrorMessage>() {}.type)
                } catch (e: java.lang.Exception) {
                    null
                }
                // Missing fields fall back to status 9900 and an empty message, so onError fires
                // even when the payload is absent or malformed.
                listener.onError(IxmeRioCommonError(errorMessage?.statusCode?:9900, errorMessage?.message?:""))
            }



        }

    }

    /**
     * Sends the same event as showEditPage, but takes its data from IxmeRioShortformUploader.data
     * instead of an argument.
     */
    fun initializeEditor() {
        sendMessage(IxmeRioShortformUploaderEvent.SET_SHOW_UGC_EDIT_PAGE, IxmeRioShortformUploader.data.toWeb())
    }

    /**
     * containerId is wrapped in quotes while config is inserted as-is, so config must already be
     * valid JavaScript text such as a JSON object.
     */
    fun setShortformList(containerId: String, config:String) {
        val script =
            "window.cloud?.ixmerio?.setShortformUgcList('$containerId', ${config})"
        webView.evaluateJavascript(script) {

        }
    }

    /**
     * Sends a captured command and payload back to the page; the payload is spliced in unquoted.
     */
    fun sendMessage(shortformUploaderOnEventData: IxmeRioShortformUploaderOnEventData) {
        val typeName = shortformUploaderOnEventData.command
        val json = shortformUploaderOnEventData.payload
        val script =
                "window.cloud?.ixmerio?.ExternalMessageManager?.send('${typeName}', ${json})"
        webView.evaluateJavascript(script) {

        }
    }
}
