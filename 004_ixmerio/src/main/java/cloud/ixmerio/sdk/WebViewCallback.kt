package cloud.ixmerio.sdk

import androidx.lifecycle.Lifecycle
import cloud.ixmerio.sdk.extension.error
import cloud.ixmerio.sdk.ui.IxmeRioPlayerWebView
import org.json.JSONObject

/**
 * Sends app-side events to the page by running `window.__receiveAppEvent(name[, payload])` in the
 * web view. Every payload is spliced into the script text, so it must already be a valid
 * JavaScript literal. The result callbacks are empty, so nothing the page returns is read.
 */
class WebViewCallback(private val webView: IxmeRioPlayerWebView) {

    /**
     * 비디오 플레이어가 초기화 되었을 때 호출한다.
     */
    fun videoInitialized() {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('VIDEO_INITIALIZED');"
        ) {
            // callback
        }
    }

    /**
     * 키보드를 내렸을 때 호출한다.
     */
    fun downKeyboard() {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('DOWN_KEYBOARD');"
        ) {
            // callback
        }
    }


    /**
     * PIP 모드가 변경 되었을 때 호출한다.
     *
     * @param isPIPMode PIP 모드가 되었을 때 true, 풀스크린 모드가 되었을 때 false
     */
    fun onPIPModeChanged(isPIPMode: Boolean) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('ON_PIP_MODE_CHANGED', ${isPIPMode});"
        ) {
            // callback
        }
    }

    /**
     *  비디오 길이가 변경 되었을 때 호출한다.
     * @param duration 비디오 길이
     */
    fun onVideoDurationChanged(duration: Float) {
        // The Float is printed with Kotlin's `toString`. 90.5 becomes 90.5, and a large value such
        // as 1.0E10 is still a valid JS number.
        webView.evaluateJavascript(
            "window.__receiveAppEvent('ON_VIDEO_DURATION_CHANGED', ${duration});"
        ) {
            // callback
        }
    }

    /**
     * 비디오 시간이 업데이트 되었을 때 호출한다.
     * @param updatedTime 업데이트 시간
     */
    fun onVideoTimeUpdated(updatedTime: Float) {
        webView.evaluateJavascriptWithoutLog(
            "window.__receiveAppEvent('ON_VIDEO_TIME_UPDATED', ${updatedTime});"
        ) {
            // callback
        }
    }

    /**
     * 비디오 시작 유무를 웹에 전송하여 알린다.
     * @param isPlaying 비디오 재생 유무, true ( 재생중 ), false ( 재생중이지 않음 )
     */
    fun setIsPlayingVideo(isPlaying: Boolean) {
        // Booleans interpolate as the JS literals true and false.
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SET_IS_PLAYING_VIDEO', ${isPlaying});"
        ) {
            // callback
        }
    }

    /**
     * reload 버튼의 노출 여부를 전달한다.
     */
    fun reloadBtn(show: Boolean) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('RELOAD_BTN', ${show});"
        ) {
            // callback
        }
    }


    /**
     * 채팅 input을 제거할 때
     */
    fun hiddenChatInput() {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('HIDDEN_CHAT_INPUT');"
        ) {
            // callback
        }
    }


    /**
     * 채팅 입력창에 글을 입력합니다.
     * 채팅 입력창에 입력할 글을 전달합니다
     * @param json 채팅 입력창에 입력할 글
     */
    fun write(json: String) {
        // `json` goes in unquoted, so it must already be JSON or a JS expression. A bare word such
        // as hi would be read as a variable name, not as text.
        webView.evaluateJavascript(
            "window.__receiveAppEvent('WRITE', ${json});"
        ) {
            // callback
        }
    }


    /**
     * 채팅 리스트의 margin bottom 값을 설정합니다
     * @param value margin bottom 값
     */
    fun setChatListMarginBottom(value: Int) {
        // Sent as a pixel string, so 12 becomes {value: '12px'} and a negative value becomes
        // '-5px'.
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SET_CHAT_LIST_MARGIN_BOTTOM', {value: '${value}px'});"
        ) {
            // callback
        }
    }

    /**
     * 원클릭 쿠폰 다운로드가 완료되면 결과를 전달합니다.
     * @param couponId 다운로드할 쿠폰 id
     */
    fun completeDownloadCoupon(couponId: String) {
        // `JSONObject.quote` wraps the id in double quotes and escapes quotes and backslashes
        // inside it, so abc becomes "abc".
        webView.evaluateJavascript(
            "window.__receiveAppEvent('COMPLETE_DOWNLOAD_COUPON', ${JSONObject.quote(couponId)});"
        ) {
            // callback
        }
    }


    /**
     * 커스텀 액션 완료를 전달합니다.
     * @param id 커스텀 value 값 id
     */
    fun completeCustomAction(id: String) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('COMPLETE_CUSTOM_ACTION', ${JSONObject.quote(id)});"
        ) {
            // callback
        }
    }

    /**
     * 쿠폰 다운로드 결과 필수
     * @param success 결과셩공여부
     * @param couponStatus 쿠폰 UI 동작
     * @param message 토스트와 함께 표출할 메시지
     */
    fun couponDownloadResult(
        couponId: String,
        success: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        type: IxmeRio.CouponPopupResultAlertType?
    ) {
        // If a `put` throws, the error is logged and the event is still sent with whatever keys
        // were set before the failure.
        val paramJson = JSONObject()
        try {
            paramJson.put("coupon", couponId)
            paramJson.put("success", success)
            paramJson.put(
                "couponStatus", when (couponStatus) {
                    IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                    IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                    IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
                }
            )
            // The `message` and `alertType` keys are left out entirely when null, not sent as
            // null.
            message?.let {
                paramJson.put("message", message)
            }
            type?.let {
                paramJson.put(
                    "alertType",
                    when (type) {
                        IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                    }
                )
            }
        } catch (e: Exception) {
            error(e)
        }

        // `JSONObject.toString()` produces an object literal, so the page receives an object, not
        // a string.
        webView.evaluateJavascript(
            "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', ${paramJson});"
        ) {
            // callback
        }
    }

    /**
     * String overload. All five keys are always present, and `couponStatus` and `alertType` are
     * passed through unchecked rather than limited to the enum names.
     */
    fun couponDownloadResult(
        couponId: String, success: Boolean, message: String, couponStatus: String, alertType: String
    ) {
        /**
         * @param success 결과셩공여부
         * @param couponStatus 쿠폰 UI 동작
         * @param message 토스트와 함께 표출할 메시지
         */
        val paramJson = JSONObject()
        try {
            paramJson.put("coupon", couponId)
            paramJson.put("success", success)
            paramJson.put("message", message)
            paramJson.put("couponStatus", couponStatus)
            paramJson.put("alertType", alertType)
        } catch (e: Exception) {
            error(e)
        }

        webView.evaluateJavascript(
            "window.__receiveAppEvent('DOWNLOAD_COUPON_RESULT', ${paramJson});"
        ) {
            // callback
        }
    }

    /**
     * Same payload shape as the coupon result, but keyed by `id` and sent as CUSTOM_ACTION_RESULT.
     */
    fun customActionResult(
        id: String, success: Boolean, message: String, couponStatus: String, alertType: String
    ) {
        val paramJson = JSONObject()
        try {
            paramJson.put("id", id)
            paramJson.put("success", success)
            paramJson.put("message", message)
            paramJson.put("couponStatus", couponStatus)
            paramJson.put("alertType", alertType)
        } catch (e: Exception) {
            error(e)
        }

        webView.evaluateJavascript(
            "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', ${paramJson});"
        ) {
            // callback
        }
    }

    /**
     * Enum overload. `message` and `alertType` are omitted when null, and enum values map to their
     * names, such as SHOW or TOAST.
     */
    fun customActionResult(
        id: String,
        success: Boolean,
        message: String?,
        couponStatus: IxmeRio.CouponPopupStatus,
        type: IxmeRio.CouponPopupResultAlertType?
    ) {
        val paramJson = JSONObject()
        try {
            paramJson.put("id", id)
            paramJson.put("success", success)
            paramJson.put(
                "couponStatus", when (couponStatus) {
                    IxmeRio.CouponPopupStatus.SHOW -> "SHOW"
                    IxmeRio.CouponPopupStatus.HIDE -> "HIDE"
                    IxmeRio.CouponPopupStatus.KEEP -> "KEEP"
                }
            )
            message?.let {
                paramJson.put("message", message)
            }
            type?.let {
                paramJson.put(
                    "alertType",
                    when (type) {
                        IxmeRio.CouponPopupResultAlertType.ALERT -> "ALERT"
                        IxmeRio.CouponPopupResultAlertType.TOAST -> "TOAST"
                    }
                )
            }
        } catch (e: Exception) {
            error(e)
        }

        webView.evaluateJavascript(
            "window.__receiveAppEvent('CUSTOM_ACTION_RESULT', ${paramJson});"
        ) {
            // callback
        }
    }


    /**
     * 비디오의 메타 데이터를 전달합니다.
     * @param json 비디오 메타 데이터
     * Dictionary {
     * ‘rendition’: Array[Dictionary] {
     * 'profileId': int, // 자막포함 Id 값, ‘OriginDefault’ 면 자막이 없는 것이고 0이면 자막이 있는 것을 의미한다.
     * 'profileName': String,   /// 앱 프레임웍에서는 사용하지 않음
     * 'profileWidth' : int, // 비디오 width
     * 'profileHeight' : int, // 비디오 height
     * 'playResourceId' : String, //  playResourceId
     * }
     * 'containsOtherSubtitle': bool, /// 멀티 자막 제공유무
     * 'containsEgressUrl': bool,  /// EGRESS URL 제공유무
     * 'streamType': String,  // DEFAULT ( mp4 url , hls url ) , ORIGIN
     * 'isLive': bool  // 라이브 유무
     * 'liveStartDateTime': int,  /// 라이브 시작 unixtimestamp
     * 'startDateTime': int,   /// 라이브 시작 unixtimestamp
     * 'endDateTime': int, /// 라이브 종료 unixtimestamp
     * }
     */
    fun onVideoMetadataUpdated(json: String) {
        // `json` is inserted unquoted and must be a JSON object in the shape described above.
        webView.evaluateJavascriptWithoutLog(
            "window.__receiveAppEvent('ON_VIDEO_METADATA_UPDATED', ${json});"
        ) {
            // callback
        }
    }

    /**
     * 비디오 음소거 여부를 전달합니다.
     * @param isMuted 음소거 여부
     */
    fun setVideoMute(isMuted: Boolean) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SET_VIDEO_MUTE', ${isMuted});"
        ) {

        }
    }

    fun sendCommandMessage(json: String) {
        // `json` is inserted unquoted, so it must already be valid JSON.
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', ${json});"
        ) {

        }
    }

    fun sendCommandMessage(jsonObject: JSONObject) {
        webView.evaluateJavascript(
            "window.__receiveAppEvent('SEND_COMMAND_MESSAGE', ${jsonObject});"
        ) {

        }
    }

    fun sendLifecycleState(event: Lifecycle.Event) {
        // Only start, stop and destroy are forwarded. Every other lifecycle event returns here
        // without sending anything.
        val eventName = when (event) {
            Lifecycle.Event.ON_START -> "ON_FOREGROUND"
            Lifecycle.Event.ON_STOP -> "ON_BACKGROUND"
            Lifecycle.Event.ON_DESTROY -> "ON_TERMINATED"
            else -> return
        }

        // Lifecycle events carry no payload, only the event name.
        webView.evaluateJavascript("window.__receiveAppEvent('${eventName}');") {}
    }

}
