package cloud.ixmerio.sdk.webrtc

import android.webkit.JavascriptInterface
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.webview.IxmeRioBaseWebView
import cloud.ixmerio.sdk.webrtc.extension.toMap
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The listener is only called inside webView.post, so its callbacks run on the view's UI thread.
 */
internal class IxmeRioWebRTCDirectStreamerWebViewInterface(
    private val webView: IxmeRioBaseWebView, private val listener: IxmeRioWebRTCDirectStreamerWebViewInterfaceListener
) {

    /**
     * The first four names, plus CLOSE and CLOSE_PLAYER, are matched against events from the page;
     * the middle six are command names sent to it.
     */
    companion object {
        private const val ON_CAMPAIGN_PRODUCT_MANAGE_SHOWN = "ON_CAMPAIGN_PRODUCT_MANAGE_SHOWN"
        private const val ON_CHANGED_PRODUCT_COUNT = "ON_CHANGED_PRODUCT_COUNT"
        private const val CLICK_BACK_BUTTON = "CLICK_BACK_BUTTON"
        private const val DISMISS_CAMPAIGN_PRODUCT_MANAGE = "DISMISS_CAMPAIGN_PRODUCT_MANAGE"

        private const val ON_CHANGED_IS_STREAMING = "ON_CHANGED_IS_STREAMING"
        private const val ON_CHANGED_STREAMING_STATUS = "ON_CHANGED_STREAMING_STATUS"
        private const val SET_CHATTING_BOTTOM_MARGIN = "SET_CHATTING_BOTTOM_MARGIN"
        private const val ON_CLICK_CAMPAIGN_PRODUCT_MANAGE = "ON_CLICK_CAMPAIGN_PRODUCT_MANAGE"
        private const val ON_CLICK_SYSTEM_BACK_BUTTON = "ON_CLICK_SYSTEM_BACK_BUTTON"
        private const val ON_STARTED_STREAMING = "ON_STARTED_STREAMING"

        private const val CLOSE = "CLOSE"
        private const val CLOSE_PLAYER = "CLOSE_PLAYER"
    }

    @JavascriptInterface
    fun SYSTEM_INIT() {

    }

    /**
     * A code that is not a plain integer, such as "E12", is dropped silently; "500" reaches the
     * listener as code 500.
     */
    @JavascriptInterface
    fun ERROR(
        code: String, message: String
    ) {
        webView.post {
            code.toIntOrNull()?.also {
                listener.onError(
                    IxmeRioCommonError(
                        code = it,
                        message = message
                    )
                )
            }
        }
    }

    /**
     * The event text must be a JSON object with a string name and an object metadata, or parsing
     * throws and the event is only logged; names matching no branch are ignored.
     */
    @JavascriptInterface
    fun onReceiveIxmerioEvent(
        ixmeRioEvent: String,
        payload: String?
    ) {
        webView.post {
            try {
                JSONObject(ixmeRioEvent).also { eventObj ->
                    val eventName = eventObj.getString("name")
                    val metadata  = eventObj.getJSONObject("metadata")
                    when (eventName) {
                        ON_CHANGED_PRODUCT_COUNT -> {
                            // The payload must be a JSON object with an integer productCount, as
                            // in {"productCount":3}; a missing payload or another type fails the
                            // cast and lands in the catch below.
                            val productCount = payload?.let { JSONObject(it) }?.get("productCount") as Int
                            listener.onProductCountChanged(productCount)
                        }

                        CLOSE_PLAYER -> {
                            listener.close()
                        }
                        CLOSE -> {
                            listener.close()
                        }

                        // 상품목록 페이지 진입 (dim)
                        ON_CAMPAIGN_PRODUCT_MANAGE_SHOWN -> {
                            listener.onShowProductPage()
                        }

                        // 상품목록 페이지 퇴장
                        DISMISS_CAMPAIGN_PRODUCT_MANAGE -> {
                            listener.onDismissProductPage()
                        }


                        // 뒤로가기 버튼 눌렀을 때
                        CLICK_BACK_BUTTON -> {
                            listener.onBackButtonClicked()
                        }
                    }
                }
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    /**
     * The text is spliced into the script unescaped, so it must already be a valid JavaScript
     * value such as a JSON object literal; the script result is ignored.
     */
    private fun sendCommandMessage(
        json: String
    ) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $json);"
        ) {}
    }

    private fun sendCommandMessage(
        jsonObject: JSONObject
    ) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', $jsonObject);"
        ) {}
    }

    /**
     * A null payload sends nothing; otherwise the text must parse as a JSON object, so
     * {"isStreaming":true} goes out nested under "payload" beside "command".
     */
    private fun sendCommandMessage(
        command: String,
        payload: String?
    ) {
        payload?.let {
            try {
                JSONObject().also { jsonObject ->
                    jsonObject.put("command", command)
                    jsonObject.put("payload", JSONObject(it))
                    sendCommandMessage(jsonObject.toString())
                }
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    /**
     * An empty map becomes an empty payload object, so onStartedStreaming sends
     * {"command":"ON_STARTED_STREAMING","payload":{}}.
     */
    private fun sendCommandMessage(
        command: String,
        payload: Map<String, Any>
    ) {
        try {
            JSONObject().also { jsonObject ->
                jsonObject.put("command", command)
                jsonObject.put("payload", JSONObject(payload))
                sendCommandMessage(jsonObject)
            }
        } catch (e: Exception) {
            errorIxmeRioLog(e)
        }
    }

    @Keep
    abstract class IxmeRioWebRTCBaseMessage {
        fun toMap(): Map<String, Any> {
            return Gson().toJson(this).toMap()
        }
        fun toJson(): String? {
            return Gson().toJson(this)
        }
    }

    @Keep
    data class IxmeRioWebRTCBaseMessageOnVideoDurationChanged(
        val isStreaming: Boolean
    ) : IxmeRioWebRTCBaseMessage()

    @Keep
    data class IxmeRioWebRTCBaseMessageOnBottomMarginChanged(
        val bottomMargin: Int
    ) : IxmeRioWebRTCBaseMessage()

    /**
     * The payload is {"isStreaming":true} or {"isStreaming":false}.
     */
    fun onChangedIsStreaming(isStreaming: Boolean) {
        sendCommandMessage(ON_CHANGED_IS_STREAMING, IxmeRioWebRTCBaseMessageOnVideoDurationChanged(isStreaming = isStreaming).toJson())
    }

    /**
     * Whatever JSON object text the stats produce becomes the payload; a null result sends
     * nothing.
     */
    fun onChangedStreamingStatus(streamingStatus: IxmeRioDirectWebRTCStats) {
        sendCommandMessage(ON_CHANGED_STREAMING_STATUS, streamingStatus.toJson())
    }

    /**
     * A margin of 24 is sent as {"bottomMargin":24}, with no unit conversion.
     */
    fun setChattingBottomMargin(bottomMargin: Int) {
        sendCommandMessage(SET_CHATTING_BOTTOM_MARGIN, IxmeRioWebRTCBaseMessageOnBottomMarginChanged(bottomMargin = bottomMargin).toJson())
    }

    /**
     * This command and the next two carry an empty payload and only signal that the action
     * happened.
     */
    fun onClickCampaignProductManage() {
        sendCommandMessage(ON_CLICK_CAMPAIGN_PRODUCT_MANAGE, mapOf())
    }

    fun onClickSystemBackButton() {
        sendCommandMessage(ON_CLICK_SYSTEM_BACK_BUTTON, mapOf())
    }

    fun onStartedStreaming() {
        sendCommandMessage(ON_STARTED_STREAMING, mapOf())
    }
}
