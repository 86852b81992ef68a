package cloud.ixmerio.sdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import cloud.ixmerio.logger.IxmeRioLogType
import cloud.ixmerio.logger.IxmeRioLogViewer
import cloud.ixmerio.sdk.common.IxmeRioBasePreview
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig
import cloud.ixmerio.sdk.common.IxmeRioResizeMode
import cloud.ixmerio.sdk.common.extension.debugIxmeRioLog
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.extension.isTablet
import cloud.ixmerio.sdk.common.utils.IxmeRioStaticLiveData

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * IxmeRio SDK 라이브 플레이어 제어 클래스
 *
 * `IxmeRio` 는 채널의 라이브를 출력하기 위해
 * 행동 방침과 설정을 정의한다.
 *
 */
@Keep
class IxmeRio {
    @Keep
    enum class Status {
        None,
        PIP,
        Full,
        InAppPIP,
    }

    /**
     * 플레이어 동작에 대한 구성 옵션
     */
    @Keep
    interface Input {
        /**
         * 사용되지 않는 메소드
         *
         * @param app 애플리케이션 객체
         */
        @Deprecated(message = "Not used.")
        fun init(app: Application)

        /**
         * IxmeRio SDK 자격 증명 설정을 위한 메소드
         *
         * 발급받은 접근 키를 통해 자격 증명을 시도하며, 설정 실패 시 라이브 출력이 제한될 수 있다.
         *
         * @param accessKey 발급받은 접근 키
         */
        @Deprecated(
            message = "Use `IxmeRio.setAccessKey(accessKey: String)` instead.",
            replaceWith = ReplaceWith("IxmeRio.setAccessKey(accessKey: String)")
        )
        fun configure(accessKey: String)

        /**
         * IxmeRio SDK 자격 증명 설정을 위한 메소드
         *
         * 발급받은 접근 키를 통해 자격 증명을 시도하며, 설정 실패 시 라이브 출력이 제한될 수 있다.
         *
         * @param accessKey 발급받은 접근 키
         */
        fun setAccessKey(accessKey: String)

        /**
         * 출력할 라이브 정보를 설정하기 위한 메소드
         *
         * 출력할 라이브를 설정된 채널에 대해 `campaignKey` 를 통해 구분한다.
         *
         * @param campaignKey 출력할 라이브 캠패인 키
         */
        fun setCampaignKey(campaignKey: String)

        /**
         * 라이브 재생을 시작하는 메소드
         *
         * @param campaignKey 출력할 라이브 캠페인 키
         */
        @Deprecated(message = "Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(campaignKey: String)

        @Deprecated(message = "Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String)

        @Deprecated(message = "Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        fun play(context: Context, campaignKey: String, keepWindowStateOnPlayExecuted: Boolean)

        /**
         * 라이브 재생을 시작하는 메소드
         *
         * @param data 재생할 라이브 정보
         */
        fun play(context: Context, data: IxmeRioPlayerData)

        /**
         * 재생중인 라이브 플레이어를 닫는 메소드
         */
        fun close()

        @Deprecated(message = "Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead. IxmeRioPlayerData `keepWindowStateOnPlayExecuted` argument")
        fun fullSize()

        @Deprecated(message = "Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        fun showPreviewPopup(
            activity: Activity,
            accessKey: String,
            campaignKey: String,
            canTransition: Boolean = true,
            canVibrated: Boolean = true,
            useCloseButton: Boolean = false,
            position: IxmeRioPreviewPositionConfig = IxmeRioPreviewPositionConfig.BOTTOM_RIGHT,
        )

        @Deprecated(message = "Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        fun showPreviewPopup(data: IxmeRioPreviewData)

        /**
         * Preview popup 표출 메소드
         *
         * 플레이어가 실행중이거나 액티비티가 종료중인 경우 null 을 반환한다.
         */
        fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData): IxmeRioPreview?

        /**
         * In-App PIP 화면을 표출하는 메소드
         */
        fun showInAppPip(activity: Activity)

        fun hidePreviewPopup()

        fun startPictureInPicture()

        fun stopPictureInPicture()

        /**
         * Ixmerio 자격 증명을 위한 인증토큰 설정 메소드
         *
         * @param authToken
         */
        fun setAuthToken(authToken: String)

        /**
         * 현재 사용자 데이터를 설정하기 위한 메소드.
         *
         * @param user
         */
        @Deprecated(message = "Use `IxmeRio.setUser(user: IxmeRioCommonUser?)` instead.")
        fun setUser(user: IxmeRioUser)

        fun setUser(user: IxmeRioCommonUser?)

        fun resetUser()

        /***
         * [deprecated]
         * adId 설정을 위한 메소드.
         *
         * @param adId
         */
        @Deprecated("Use `IxmeRio.setUtmSource(utmSource: String?)` instead.")
        fun setAdId(adId: String?)

        /**
         * utmSource 설정을 위한 메소드
         *
         * @param utmSource
         */
        fun setUtmSource(utmSource: String?)

        /**
         * utmMedium 설정을 위한 메소드
         *
         * @param utmMedium
         */
        fun setUtmMedium(utmMedium: String?)

        /**
         * utmCampaign 설정을 위한 메소드
         *
         * @param utmCampaign
         */
        fun setUtmCampaign(utmCampaign: String?)

        /**
         * utmContent 설정을 위한 메소드
         *
         * @param utmContent
         */
        fun setUtmContent(utmContent: String?)

        /**
         * 공유 스킴 URL 설정을 위한 메소드
         *
         * @param shareSchemeUrl
         */
        fun setShareScheme(shareSchemeUrl: String?)

        /**
         * IxmeRio SDK 사용을 위한 엔드포인트를 설정하기 위한 메소드
         *
         * @param endpoint
         */
        fun setEndpoint(endpoint: String?)

        /**
         * Pip 비율 설정을 위한 메소드
         *
         * @param pipRatio Pip 비율
         */
        fun setPIPRatio(pipRatio: IxmeRioPIPRatio)

        /**
         * 화면 탐색 시 라이브 동작 정책을 설정하기 위한 메소드
         *
         * @param type 동작 정책
         */
        fun setActionTypeOnHandleNavigation(type: ActionType)

        /**
         * 화면 탐색 후 라이브 동작 정책을 차후 설정하기 위한 메소드
         *
         * @param type
         */
        fun setNextActionOnHandleNavigation(type: ActionType)

        @Deprecated(message = "Not used.")
        fun setKeepAspectOnTabletPortrait(isKeep: Boolean)

        /**
         * 재생 시작과 함께 비디오 음소거 설정을 위한 메소드
         *
         * 기본값은 false 값을 가진다.
         *
         * @param isMuted 비디오 음소거 여부
         */
        fun setMuteWhenPlayStart(isMuted: Boolean)

        /**
         * 오디오 혼합 옵션 설정을 위한 매소드
         *
         * 기본값은 true 값을 가진다.
         *
         * @param isMixAudio
         */
        fun setMixWithOthers(isMixAudio: Boolean)

        /**
         * 이어폰 연결 해제시 라이브 진행 설정을 위한 메소드
         *
         * 이어폰 연결 해제시 라이브 유지 및 비디오 음소거를 선택할 수 있다.(기본값: false)
         *
         * - 이어폰 연결 해제시 라이브 유지 : true, 라이브 종료 : false
         * - 비디오 음소거: true, 유지 : false
         *
         *
         * @param isKeep  라이브 유지
         * @param isMute 비디오 음소거
         */
        fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMute: Boolean)

        /**
         * 통화 종료시 라이브 재생 옵션 설정을 위한 메소드
         *
         * 기본값은 true 값을 가진다.
         *
         * @param isAutoResume
         */
        fun setAutoResumeVideoOnCallEnded(isAutoResume: Boolean)

        /**
         * 플레이어 로딩화면의 프로그래스 컬러를 설정하기 위한 메소드
         *
         * @param hexColor 원하는 색상의 16진수 표현값
         */
        @Deprecated("Use `IxmeRio.setLoadingAnimation(@DrawableRes drawableRes: Int)` instead.")
        fun setLoadingProgressColor(hexColor: String?)

        /**
         * 플레이어 로딩화면의 프로그래스 컬러를 설정하기 위한 메소드
         *
         *
         * @param colorInt 원하는 색상 값
         */
        fun setLoadingProgressColor(@ColorInt colorInt: Int)

        /**
         * 플레이어 로딩화면의 시스템 바 컬러를 설정하기 위한 메소드
         *
         * @param data
         */
        fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData)

        /**
         * 플레이어 로딩화면의 Drawable 애니메이션을 설정하기 위한 메소드
         *
         * @param drawableRes 원하는 Drawable 애니메이션의 리소스 아이디.
         */
        fun setLoadingAnimation(@DrawableRes drawableRes: Int)

        /**
         * 라이브 종료조건(close 호출) 기본동작중 종료를 대체하여 OS PIP 모드로 진입할지 설정하기 위한 메소드
         *
         * 기본값은 false 값을 가진다.
         *
         *  @param isEnterPipMode OS PIP 모드 진입 여부
         */
        fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean)

        /**
         * 앱이 종료(OnDestroy) 프로세스 실행시 플레이어 라이브 종료 설정을 위한 메소드
         *
         * 기본값은 true 값을 가진다.
         *
         * @param isAutoClosed 라이브 종료 여부
         */
        fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean)

        /**
         *
         * 로컬 어셋에 있는 prerender웹페이지를 사용할지에 대한 설정을 위한 메소드
         *
         * 기본값은 true 값을 가진다.
         *
         *  @param isUsed 로컬 웹페이지 사용 여부
         */
        fun setUsingLocalLanding(isUsed: Boolean)

        /**
         * IxmeRio SDK 화면캡쳐 가능여부를 설정하기 위한 메소드
         *
         * 기본값은 true 값을 가진다.
         *
         * false 인 경우 화면캡쳐 및 화면 녹화가 되지 않는다. (기기의 태스크스위처 썸네일 및 기기 녹화 기능에 캡쳐되지 않음)
         *
         * @param isEnabled sdk 화면캡쳐 가능여부
         */
        fun setPlayerScreenCaptureEnabled(isEnabled: Boolean)

        fun setResizeMode(resizeMode: IxmeRioResizeMode)

        /**
         * 재생화면의 status-bar 를 투명하게 설정하기 위한 메소드
         *
         * [deprecated] system bar color data 설정으로 대체
         *
         * @param isEnabled 값과 무관하게 투명 처리된다.
         */
        @Deprecated(
            message = "Use `IxmeRio.setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply { statusBarColor = Color.TRANSPARENT })` instead."
        )
        fun setStatusBarTransparent(isEnabled: Boolean)

        /**
         * 재생화면 전환시 status-bar와 navigation-bar 색상 처리를 위한 기능 제공
         *
         * @param isVisible  false: 투명색 처리 (default)
         *                   true: 시스템 바 표시 시 background 적용
         */
        fun setVisibleStatusBar(isVisible: Boolean)

        /**
         * OS PIP 모드 설정을 위한 메소드
         *
         * 라이브 재생화면을 OS 레벨의 PiP 화면으로 노출하는 기능을 정의한다.
         *
         * 기본값은 true 값을 가진다.
         *
         * @param isEnabled
         * @param useInAppPip SDK In-App PIP 사용 여부
         *
         */
        fun setEnabledPictureInPictureMode(isEnabled: Boolean, useInAppPip: Boolean = false)

        /**
         * 오디오 포커스 처리를 위한 리스너 설정
         */
        fun setSoundFocusHandling(listener: OnAudioFocusListener?)

        /**
         * 미디어볼륨 mute on 을 위한 메소드
         */

        fun mute()

        /**
         * 미디어볼륨 mute off 를 위한 메소드
         */

        fun unmute()

        /**
         * ixmerio SDK 내에서 웹뷰에 의해 써드파티 공유창 호출이 필요한 경우 빌드된 인텐트를 전달받기 위한 메소드
         */

        fun showShareDialog(intent: Intent)

        /**
         * ixmerio SDK 내에서 웹뷰에 의해 써드파티 공유창 호출이 필요한 경우 빌드된 URI 스트링을 전달받기 위한 메소드
         */

        fun showShareDialog(url: String)

        /**
         * 채팅뷰의 입력박스에 출력되는 글씨체 설정을 위한 메소드
         */
        fun setChatViewTypeface(typeface: Typeface?)

        /**
         * 채팅뷰의 입력박스와 전송버튼에 출력되는 글씨체 설정을 위한 메소드
         */
        @Deprecated(
            message = "Use `IxmeRioCommon.setTextTypeface(typeface: Typeface?)` instead.",
            replaceWith = ReplaceWith(
                "IxmeRioCommon.setTextTypeface(typeface: Typeface?)"
            )
        )
        fun setChatViewTypeface(inputBoxTypeface: Typeface?, sendButtonTypeface: Typeface?)

        /**
         * 랜딩페이지과 공유할 AppVersion을 설정 메소드
         * @param appVersion
         */
        fun setAppVersion(appVersion: String)

        /**
         * 프리뷰 종료시 preview -> player 애니메이션 처리를 위한 메소드
         *
         * SDK는 위배되는 썸네일이미지(가로사이즈가 세로사이즈보다 크거나, 태블릿 기기의 경우)의 경우 애니메이션을 적용하지 않는다.
         * 위배되지 않는 썸네일이미지의 경우 Activity를 전달하여 전환 애니메이션을 설정한다. (API 29 이상)
         *
         * @param activity
         * @param view
         */
        fun setPreviewTransitionAnimation(activity: Activity, view: View?)

        /**
         * 쇼라이브 내 쇼핑몰 웹뷰와 커맨드 메세지를 주고받기 위한 메소드
         *
         * @param command
         * @param payload
         */
        @Deprecated(
            message = "Use `IxmeRioCommon.sendCommandMessage(command: String?, payload: Map<String, Any?>)` instead.",
        )
        fun sendCommandMessage(command: String?, payload: String?)

        /**
         * 쇼라이브 내 쇼핑몰 웹뷰와 커맨드 메세지를 주고받기 위한 메소드
         *
         * @param command
         * @param payload
         */
        fun sendCommandMessage(command: String?, payload: Map<String, Any?>)

        /**
         * SDK 내부에서 UI 로 사용자에게 표현되는 메세지를 재설정 하기 위한 메소드
         *
         * @param type
         * @param message
         */
        @Deprecated(
            message = "Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.",
        )
        fun setUiMessage(type: UiMessageType, message: String)

        /**
         * SDK 내부에서 UI 로 사용자에게 표현되는 메세지를 재설정 하기 위한 메소드
         *
         * @param type
         * @param res
         */
        @Deprecated(
            message = "Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.",
        )
        fun setUiMessage(type: UiMessageType, @StringRes res: Int)

        /**
         * 임의의 query parameter를 추가하기 위한 메소드
         *
         */
        fun addParameter(key: String, value: String?)

        /**
         * 임의로 추가된 query parameter를 제거하기 위한 메소드
         *
         */
        fun removeParameter(key: String)

        /**
         * IxmeRio 재생 시 exit alert 를 커스텀 하기 위한 DialogFragment 설정
         *
         */
        fun showDialogFragment(dialogFragment: DialogFragment?)

        /**
         * IxmeRio 재생 시 커스텀으로 설정된 exit alert 를 화면에 띄우는 메소드
         *
         */
        fun showDialogFragment()

        /**
         * IxmeRio 재생 시 커스텀으로 설정된 exit alert 를 숨기는 메소드
         *
         */
        fun hideDialogFragment()

        /**
         * IxmeRio 재생 시 커스텀으로 설정된 exit alert 를 닫는 메소드 (입력한 DialogFragment 삭제)
         *
         */
        fun closeDialogFragment()

        /**
         * ixmerio SDK 에서 callback 을 처리할 핸들러를 설정하기 위한 메소드
         *
         * @param handler
         */
        fun setHandler(handler: IxmeRioHandler)

        /**
         * SDK 이벤트 로그 기록을 위한 메소드
         *
         * @param name 기록할 이벤트의 고유한 이름
         * @param feature 기록할 이벤트의 기능
         * @param parameter 이벤트와 관련된 정보를 담은 데이터
         */
        fun sendEvent(
            context: Context,
            name: String,
            feature: IxmeRioLog.Feature,
            parameter: Map<String, Any?>? = null,
        )

        /**
         * SDK 이벤트 로그 기록을 위한 메소드
         *
         * @param campaignKey 로그를 기록할 캠페인 키
         * @param name 기록할 이벤트의 고유한 이름
         * @param feature 기록할 이벤트의 기능
         * @param parameter 이벤트와 관련된 정보를 담은 데이터
         */
        fun sendEvent(
            context: Context,
            name: String,
            feature: IxmeRioLog.Feature,
            campaignKey: String?,
            parameter: Map<String, Any?>? = null,
        )
    }

    /**
     * 플레이어 동작 상태에 대한 반환값
     */
    @Keep
    interface Output {
        /**
         * 플레이어의 레이아웃 상태 반환 메소드
         *
         * @return 플레이어 레이아웃 상태
         */
        fun getStatus(): Status

        /**
         * 라이브 플레이어 동작을 관리하는 FragmentManager 반환 메소드
         *
         *
         * 라이브 플레이어로 동작할 경우 FragmentManager를 제공하지만, 라이브 플레이어로 동작하지 않는 경우 `null`이 제공된다.
         *
         * @return 해당 플레이어의 FragmentManager
         */
        fun getPlayerFragmentManager(): FragmentManager?

        fun getPlayerStatusLiveData(): LiveData<IxmeRioPlayerStatus>

        /**
         * 캠페인 연결 성공 반환 메소드
         *
         * 라이브 플레이어가 채널에 등록된 라이브를 화면에 출력하는 데에 성공했는 지에 대한 상태를 반환한다.
         *
         * @return 연결 성공 여부
         */
        fun isSuccessCampaignJoin(): Boolean

        /**
         * Pip 비율 반환 메소드
         *
         * 설정된 비율이 있는 경우 해당 비율이 반환되며, 그렇지 않은 경우 기본 비율이 제공된다.
         *
         * @return pip 비율
         */
        fun getPIPRatio(): IxmeRioPIPRatio

        /**
         * 라이브 동작 정책 반환 메소드
         *
         * @return 동작 정책
         */
        fun getActionTypeOnHandleNavigation(): ActionType

        /**
         * 설정된 화면 탐색 후 라이브 동작 정책 반환 메소드
         *
         * @return 동작 정책
         */
        fun getNextActionOnHandleNavigation(): ActionType


        fun isRunningPlayer(context: Context?): Boolean

        @Deprecated("Not used.")
        fun isKeepAspectOnTabletPortrait(): Boolean


        fun isMuteWhenPlayStart(): Boolean

        /**
         * 오디오 혼합 옵션 반환을 위한 매소드
         *
         */
        fun isMixWithOthers(): Boolean

        fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean

        fun isMuteVideoOnHeadphoneUnplugged(): Boolean


        fun isAutoResumeVideoOnCallEnded(): Boolean

        /**
         * 라이브 종료조건(close 호출) 기본동작중 종료를 대체하여 OS PIP 모드로 진입할지 설정값을 반환하는 메소드
         *
         * 기본값은 false 값을 가진다.
         */
        fun isEnterPipModeOnBackPressed(): Boolean

        /**
         * 앱 종료(OnDestroy) 프로세스시 플레이어 종료 값을 반환하는 메소드
         *
         * 기본값은 true 값을 가진다.
         */
        fun isAutoCloseWhenAppDestroyed(): Boolean

        /**
         * IxmeRio SDK 화면캡쳐 가능여부를 반환하는 메소드
         *
         * 기본값은 true 값을 가진다.
         */
        fun isPlayerScreenCaptureEnabled(): Boolean

        /**
         * 재생화면 전환시 status-bar와 navigation-bar 색상설정 값를 반환하는 메소드
         */
        fun isVisibleStatusBar(): Boolean

        /**
         * OS PIP 가 아닌 SDK 버튼컨트롤과 모션제스처에 의한 PIP 모드 설정값을 반환하는 메소드
         */
        fun isInAppPipMode(): Boolean

        /**
         * OS PIP 모드 설정 반환 메소드
         *
         * @return pip 사용가능 여부
         */
        fun isEnabledPictureInPictureMode(): Boolean

        /**
         * 자격 증명을 위해 설정한 인증토큰 값 반환 메소드
         *
         * @return auth token string
         */
        fun getAuthToken(): String?

        /**
         * 쇼라이브 재생시 적용된 AppVersion값 반환
         * 설정한 값이 없는 경우 SDK에서 detect한 값이 반환된다.
         *
         * @return 설정된 혹은 SDK로 detect된 AppVersoin값
         */
        fun getAppVersion(): String?

        /**
         * SDK 버전 반환 메소드
         *
         * @return SDK 버전
         */
        fun getSDKVersion(): String

        /**
         * UI 로 사용자에게 표현되는 메세지 반환 메소드
         *
         * 설정된 메세지가 없는 경우 null 이 반환된다.
         *
         * @param type
         * @return UI 메시지
         */
        @Deprecated(
            message = "Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.",
        )
        fun getUiMessage(type: UiMessageType): String?

        /**
         * ixmerio SDK 재생을 위한 인텐트 반환 메소드
         *
         * @return ixmerio SDK 재생을 위한 인텐트
         */
        fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent

        fun isShowingPreviewPopup(): Boolean
    }


    /**
     * 라이브 플레이어 화면 제어 메소드
     */
    @Keep
    enum class ActionType {
        /**
         * 핍모드 진입
         */
        PIP,

        /**
         * 현재 레이아웃 유지
         */
        KEEP,

        /**
         * 라이브 종료
         */
        CLOSE
    }

    /**
     * 라이브 플레이어 상태값
     */
    @Keep
    enum class PlayerLifecycle {
        CREATED,
        CLOSING,
        DESTROYED
    }

    /**
     * 쿠폰 팝업 동작타입
     */
    @Keep
    enum class CouponPopupStatus {
        SHOW,
        HIDE,
        KEEP
    }

    /**
     * 쿠폰 결과 알림 타입
     */
    @Keep
    enum class CouponPopupResultAlertType {
        ALERT,
        TOAST
    }

    /**
     * SDK 내부에서 UI 로 사용자에게 표현되는 메세지 종류
     */
    @Deprecated(message = "Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
    @Keep
    enum class UiMessageType {
        NOT_SUPPORT_PIP
    }

    companion object INSTANCE : Input, Output {
        const val TAG = "IxmeRio"
        private const val APP_VERSION = "appVersion"

        // Old (1.4.3) API kept for the legacy VideoView player and sdk.ui.IxmeRioWebView: event log, log viewer, 3-arg onError
        @JvmName("setStatusLegacy")
        internal fun setStatus(status: Status) {
            this.status = status
        }

        internal fun isStatusBarTransparent(): Boolean = systemBarColorData.statusBarColor == Color.TRANSPARENT

        @Deprecated("Use navigation(context, url)")
        internal fun navigation(url: String) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            // The deprecated single-argument callback gets no context and is not echoed to the log
            // viewer.
            handler?.handleNavigation(url)
        }

        internal fun onError(context: Context, code: String, message: String) {
            if (handler == null) {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
                return
            }
            handler?.onError(context, code, message)
            logInternal(IxmeRioLogType.CALLBACK, "onError >> code=$code, message=$message")
        }

        fun log(name: String, feature: IxmeRioLog.Feature, parameter: Map<String, Any>? = null) {
            // Uses the campaign key stored in the parameter map, which may be null.
            log(name, feature, campaignKey, parameter)
        }

        fun log(name: String, feature: IxmeRioLog.Feature, campaignKey: String?, parameter: Map<String, Any>? = null) {
            // Events are forwarded only when both the context and handler are set; otherwise they
            // are dropped without a log.
            val context = getcontext() ?: return

            if (handler != null) {
                // Delivered to the handler as an "EVENT_LOG" command carrying the data as JSON.
                val data = IxmeRioLog.Data(name, feature.text, campaignKey, parameter)
                handler?.onReceivedCommand(context, "EVENT_LOG", data.toJSONObject())
            }
        }

        private var logViewer: IxmeRioLogViewer? = null
        internal fun setLogViewer(logViewer: IxmeRioLogViewer?) {
            this.logViewer = logViewer
        }
        internal fun logInternal(type: IxmeRioLogType, message: String) {
            if (logViewer == null) return

            logViewer?.addLog(type, message)
        }

        /**
         * Separate from event logging: text goes only to an attached log viewer and is ignored when
         * none is set.
         */
        internal fun log(type: IxmeRioLogType, text: String) {
            logInternal(type, text)
        }

        @JvmStatic
        fun videoViewIntent(context: Context, isPreviewPip: Boolean): Intent {
            // Callers may pass the application context; starting an activity from a non-activity
            // context requires FLAG_ACTIVITY_NEW_TASK, which both branches set.
            val intent = Intent(context, VideoViewActivity::class.java)

            // CLEAR_TOP with SINGLE_TOP delivers to an existing player instead of stacking a new one;
            // NEW_DOCUMENT is added only on API 21 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

            // The system animation is suppressed only when no scene transition is waiting to be
            // applied.
            if (activityOptionsCompatForPreviewTransitionAnimation == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }

            // Building the URI here uses up the one-shot "_from" and "referrer" entries.
            intent.putExtra("url", buildIxmeRioUri().toString())
            intent.putExtra("isPreviewPip", isPreviewPip)

            return intent
        }


        const val ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set."
        private const val ERROR_NOT_INITIALIZED = "IxmeRio is not initialized."


        internal var handler: IxmeRioHandler? = null
        internal var status = Status.None
        private val _playerStatusLiveData = MutableLiveData(IxmeRioPlayerStatus(false, null))
        /**
         * Shared request state for every built landing URL. Values may be null, and entries
         * persist across plays until removed or cleared.
         */
        internal var queryParameters: MutableMap<String, String?> = HashMap()
        private var isSuccessCampaignJoin = false
        internal var playerFragmentManager: FragmentManager? = null
        private var customerDialogFragment: DialogFragment? = null


        private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
        internal val closeLiveData = IxmeRioStaticLiveData<Boolean>()
        internal val sendCommandMessageLiveData =
            IxmeRioStaticLiveData<IxmeRioPlayerSendCommandMessage>()
        internal val setPIPModeLiveData =
            IxmeRioStaticLiveData<Boolean>()
        internal val setFullModeLiveData =
            IxmeRioStaticLiveData<Boolean>()
        internal val changeUserLiveData = IxmeRioStaticLiveData<IxmeRioPlayerChangeUser>()
        private var savedPreviewOptions: IxmeRioPreviewData? = null
        private var endpoint: String? = null
        private var pipRatio = IxmeRioPIPRatio.RATIO_9X16
        private var actionTypeOnHandleNavigation = ActionType.PIP

        private var isKeepAspectOnTabletPortrait = true
        private var isMuteWhenPlayStart = false

        private var isMixAudio = true



        private var isKeepPlayVideoOnHeadphoneUnplugged = false
        private var isMuteVideoOnHeadphoneUnplugged = false
        private var isAutoResumeVideoOnCallEnded = true
        /**
         * 0 means no custom progress color. setLoadingAnimation also resets it to 0.
         */
        @ColorInt
        internal var progressColor: Int = 0
        internal var animationImageDrawable: Int = 0
        internal var systemBarColorData = IxmeRioPlayerSystemBarColorData()

        private var isEnterPipModeOnBackPressed = false
        internal var isAutoCloseWhenAppDestroyed = true
        private var usingLocalLanding = true
        private var isPlayerScreenCaptureEnabled = true
        private var resizeMode = IxmeRioResizeMode.CENTER_CROP
        private var isVisibleStatusBar = false
        private var isEnabledPictureInPictureMode = true
        private var useInAppPip = false
        internal var onAudioFocusListener: OnAudioFocusListener? = null
        private var onAudioMuteListener: OnAudioMuteListener? = null
        private var onShareListener: OnShareListener? = null
        internal var onPipSwitchListener: OnPipSwitchListener? = null


        private var onCustomDialogDismissListener: DialogInterface.OnDismissListener? = null

        private var notSupportPipMessage: String? = null
        private var _shareSchemeUrl: String? = null

        internal val shareSchemeUrl: String?
            get() = _shareSchemeUrl


        internal var activityOptionsCompatForPreviewTransitionAnimation: ActivityOptionsCompat? =
            null
        internal var transitionBitmap: Bitmap? = null
        internal var inAppPipTransitionBitmap: Bitmap? = null

        private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /**
         * The "ck" entry is the campaign key last written by a play, setCampaignKey or
         * makeLandingUrl.
         */
        internal val campaignKey get() = queryParameters["ck"]

        private fun getcontext(): Context? {
            return IxmeRioCommon.atomicContext.get()
        }

        /**
         * The URL is built when the posted block runs, so it consumes the one-shot parameters at
         * that moment rather than at the call.
         */
        private fun refreshUserData() {
            Handler(Looper.getMainLooper()).post {
                changeUserLiveData.value = (IxmeRioPlayerChangeUser(buildIxmeRioUri().toString()))
            }
        }
        private fun toMap(json: JSONObject?): Map<String, Any>? {
            if (json == null) return null
            val map = HashMap<String, Any>()
            val keysItr = json.keys()
            while (keysItr.hasNext()) {
                val key = keysItr.next()
                val value: Any? = json.get(key)

                // JSONObject.get never returns null for an existing key; JSON null arrives as
                // JSONObject.NULL, so this assertion holds.
                map[key] = value!!
            }
            return map
        }
        /**
         * Runs navigation on the main thread after delayMs. The scope uses a SupervisorJob, so one
         * failed launch does not cancel other pending ones.
         */
        internal fun launchAfterCloseNavigation(context: Context, url: String, delayMs: Long) {
            applicationScope.launch {
                delay(delayMs)
                navigation(context, url)
            }
        }

        /**
         * Finishes and removes every app task whose base activity is the player. A task where the
         * player was started on top of another activity has a different base intent and is not
         * matched.
         */
        @JvmStatic
        private fun finishActivityWhenRunning(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (appTask in activityManager.appTasks) {
                    val baseIntent = appTask.taskInfo.baseIntent
                    val cn = baseIntent.component
                    if ((cn?.className == IxmeRioPlayerActivity::class.java.name)) {
                        appTask.finishAndRemoveTask()
                    }
                }
            }
        }

        /**
         * The campaign key and session id must be in queryParameters before
         * startLivePlayerActivity builds the URL.
         */
        private fun launchPlayer(campaignKey: String?, sessionId: String, context: Context) {
            queryParameters["ck"] = campaignKey
            queryParameters["eSlSid"] = sessionId

            // The global preview manager is registered only when an Application context is
            // reachable. It also records the caller as the host when the caller is an activity.
            if (context.applicationContext is Application) {
                ensurePreviewManagerInitialized(context)
            }

            startLivePlayerActivity(context, sessionId)
        }

        private fun videoViewIntent(context: Context, ixmerioSessionId: String): Intent {
            return IxmeRioPlayerActivity.intent(context, buildIxmeRioUri().toString(), ixmerioSessionId)
        }

        /**
         * Needs the IxmeRioCommon context; without it nothing starts and only a debug log is
         * written.
         */
        private fun startLivePlayerActivity(context: Context?, ixmerioSessionId: String) {
            getcontext() ?: run {
                Log.d(TAG, ERROR_NOT_INITIALIZED)
                return
            }
            // A default handler is installed before the first launch. Later callbacks then reach
            // an object using the base class defaults, with navigation ignored, instead of logging
            // that no handler is set.
            if (handler == null) {
                handler = object : IxmeRioHandler() {
                    override fun handleNavigation(context: Context, url: String) {}
                }
            }

            // With options set by setPreviewTransitionAnimation, the player starts with the
            // shared-element transition from the preview view. A null context starts nothing in
            // either branch.
            if (activityOptionsCompatForPreviewTransitionAnimation == null) {
                context?.startActivity(videoViewIntent(context, ixmerioSessionId))
            } else {
                context?.run {
                    startActivity(
                        videoViewIntent(
                            context, ixmerioSessionId
                        ), activityOptionsCompatForPreviewTransitionAnimation?.toBundle()
                    )
                }
            }
        }

        private fun ensurePreviewManagerInitialized(context: Context) {
            val application = context.applicationContext as? Application ?: return
            IxmeRioGlobalPreviewManager.registerIfNeeded(application)
            (context as? Activity)?.let { activity ->
                IxmeRioGlobalPreviewManager.registerHostActivity(activity)
            }
        }

        /**
         * The task query needs API 23 for taskInfo.topActivity. Below that, or when the query
         * throws, this returns false, so isRunningPlayer is always false there.
         */
        private fun isRunningActivity(context: Context, activityName: String): Boolean {
            return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { activityManager ->
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activityManager.appTasks.any { appTask ->
                            appTask.taskInfo?.let { taskInfo ->
                                (taskInfo.topActivity?.className == activityName) && (taskInfo.numActivities > 0)
                            } ?: false
                        }
                    } else false
                } catch (e: Exception) {
                    false
                }
            } ?: false
        }


        /**
         * 플레이어만 남은 태스크를 제외하고 앱의 액티비티가 살아있는 상태인지 반환하는 메소드
         *
         * @param context context
         * @return 앱 액티비티 생존 여부
         */
        internal fun isAlive(context: Context?): Boolean {
            // Counts activities across all app tasks, ignoring a task that holds only the player
            // activity. Example: tasks [player] and [main, detail] give 2, so the result is true.
            // The [player] task alone gives 0, so it is false. Tasks without taskInfo are skipped.
            // Below API 23, or when the task query throws, the result is false.
            return (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { activityManager ->
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        var liveActivityCount = 0
                        activityManager.appTasks.forEach loop@{ appTask ->
                            appTask.taskInfo?.let { taskInfo ->
                                if (( (taskInfo.numActivities == 1) && (taskInfo.topActivity?.className == IxmeRioPlayerActivity::class.java.name))) {
                                    return@loop
                                } else {
                                    liveActivityCount += taskInfo.numActivities
                                }
                            }?:run {
                                return@loop
                            }
                        }
                        liveActivityCount > 0
                    } else false
                } catch (e: Exception) {
                    false
                }
            } ?: false
        }
        /**
         * Returns null without showing anything when the player is already running or the activity
         * is finishing.
         */
        private fun showPreviewInternal(activity: Activity, data: IxmeRioPreviewData): IxmeRioPreview? {
            val isPlaying = isRunningPlayer(activity)
            val isFinish= activity.isFinishing
            return if (!isPlaying && !isFinish) {
                IxmeRioPreview.showPopup(activity, data)
            } else {
                null
            }
        }

        /**
         * Builds the player landing URL from the shared queryParameters map and mutates that map
         * while doing so. Access key, user fields, "tk", ad and utm values are rewritten from
         * IxmeRioCommon on every call. "_from" and "referrer" are removed at the end, so each
         * applies to one built URL only.
         */
        internal fun buildIxmeRioUri(): Uri {
            var landing = "https://www.ixmerio.show/v1/sdk.html"
            val usingPrerenderedWebView = usingLocalLanding
            endpoint?.run {
                // An empty endpoint counts as unset and keeps the default landing page.
                if (this.isNotEmpty()) {
                    landing = this
                }
            }

            IxmeRioCommon.getAccessKey()?.run {
                queryParameters["ak"] = this
            }

            // User fields with null values are skipped and the rest are sent as strings. With no
            // user set, every user key is removed, so a previous user's fields are not sent with
            // the next URL.
            IxmeRioCommon.getUser()?.run {
                queryParameters.putAll(
                    this.toMap().mapNotNull { entry ->
                        entry.value?.let { key -> entry.key to key.toString() }
                    }
                )
            }?: run {
                IxmeRioCommonUser.toKey().forEach {
                    queryParameters.remove(key = it)
                }
            }

            // Rewritten on every build from IxmeRioCommon's JWT, as an empty string when there is
            // none. getAuthToken therefore returns whatever the last build wrote.
            queryParameters["tk"] = if (IxmeRioCommon.auth?.userJWT.isNullOrEmpty()) "" else IxmeRioCommon.auth?.userJWT ?: ""
            IxmeRioCommon.getAdIdentifier()?.run {
                queryParameters["adIdentifier"] = this
                queryParameters["gaId"] = this
            }
            IxmeRioCommon.getAnonId()?.run {
                queryParameters["anonId"] = this
            }
            IxmeRioCommon.getCeId()?.run {
                queryParameters["ceId"] = this
            }
            IxmeRioCommon.getUtmSource()?.run {
                queryParameters["utm_source"] = this
            }
            IxmeRioCommon.getUtmMedium()?.run {
                queryParameters["utm_medium"] = this
            }
            IxmeRioCommon.getUtmCampaign()?.run {
                queryParameters["utm_campaign"] = this
            }
            IxmeRioCommon.getUtmContent()?.run {
                queryParameters["utm_content"] = this
            }
            // The app version is detected only when none is set or it is empty, so setAppVersion
            // takes precedence. A detected value is stored and reused by later builds. A failed
            // lookup is logged and the URL is built without it.
            if (queryParameters[APP_VERSION].isNullOrEmpty()) {
                try {
                    getcontext()?.let { context ->
                        val packageName = context.packageName
                        val pInfo = context.packageManager.getPackageInfo(packageName, 0)
                        queryParameters[APP_VERSION] = pInfo.versionName
                    } ?: run {
                        Log.d(TAG, ERROR_NOT_INITIALIZED)
                        return@run
                    }
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }

            // Callers can set the analytics source beforehand with setFromForAnalytics. Otherwise
            // the URL reports SDK_DIRECT, e.g. "_from=sdk_direct".
            if (!queryParameters.containsKey("_from"))
                setFromForAnalytics(IxmeRioAnalytics.From.SDK_DIRECT)


            val builder = Uri.parse(landing).buildUpon()

            queryParameters.forEach {
                it.value?.let { value -> builder.appendQueryParameter(it.key, value) }
            }

            // Appended after the map, so a "version" key added through addParameter produces a
            // second "version" entry instead of being replaced.
            builder.appendQueryParameter("version", getSDKVersion())

            // Must follow the loop above so the URL being built still carries the one-shot
            // parameters.
            volatilizeParameters()
            return builder.build()
        }

        /**
         * Parameters that apply to a single built URL. Everything else in queryParameters persists
         * across plays until removed or cleared.
         */
        private fun volatilizeParameters() {
            queryParameters.remove("_from")
            queryParameters.remove("referrer")
        }

        /**
         * Leaves "ak" and "ck" in the shared map, so later plays and events see this campaign key.
         */
        private fun makeLandingUrl(accessKey: String, campaignKey: String): String {
            queryParameters["ak"] = accessKey
            queryParameters["ck"] = campaignKey

            return buildIxmeRioUri().toString()
        }

        @JvmStatic
        override fun getStatus(): Status = status

        internal fun setSuccessCampaignJoin(isSuccess: Boolean) {
            isSuccessCampaignJoin = isSuccess
        }

        @JvmStatic
        override fun getPlayerStatusLiveData(): LiveData<IxmeRioPlayerStatus> =
            _playerStatusLiveData

        @JvmStatic
        override fun isSuccessCampaignJoin(): Boolean = isSuccessCampaignJoin
        @JvmStatic
        override fun getPlayerFragmentManager(): FragmentManager? = playerFragmentManager
        @Deprecated("Not used.")
        @JvmStatic
        override fun init(app: Application) { }
        /**
         * Clears the fragment manager and resets the published status to not-PIP with no
         * lifecycle.
         */
        internal fun release() {
            playerFragmentManager = null
            _playerStatusLiveData.value = IxmeRioPlayerStatus(false, null)
        }

        /**
        ShopLive의 라이프사이클 이벤트를 관찰하고 처리하기 위해 액티비티 생명주기 콜백을 등록합니다.
         */
        internal fun registerActivityListener() {
            // Idempotent. The callbacks are registered only when the IxmeRioCommon context is an
            // Application.
            if (activityLifecycleCallbacks != null) {
                return
            }
            activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityStarted(activity: Activity) {}

                override fun onActivityResumed(activity: Activity) {}

                override fun onActivityPaused(activity: Activity) {}

                override fun onActivityStopped(activity: Activity) {}

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {}
            }
            val context = getcontext()
            (context as? Application)?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
        }

        /**
        ShopLive의 라이프사이클 이벤트를 더 이상 관찰하지 않도록 액티비티 생명주기 콜백을 해제합니다.
         */
        internal fun unregisterActivityListener() {
            val context = getcontext()
            (context as? Application)?.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
            activityLifecycleCallbacks = null
        }

        /** @suppress */
        @Deprecated("Use `IxmeRio.setAccessKey(accessKey: String)` instead.",
            ReplaceWith("IxmeRio.setAccessKey(accessKey: String)"))
        @JvmStatic
        override fun configure(accessKey: String) {
            setAccessKey(accessKey)
        }
        @JvmStatic
        override fun setAccessKey(accessKey: String) {
            // Written both to IxmeRioCommon and to the map. Each URL build rewrites "ak" from
            // IxmeRioCommon when it is set.
            IxmeRioCommon.setAccessKey(accessKey)
            queryParameters["ak"] = accessKey
        }

        @JvmStatic
        override fun setCampaignKey(campaignKey: String) {
            queryParameters["ck"] = campaignKey
        }

        /**
         *  클라이언트 서버에서 발급 받은 토큰
         *
         * @param authToken
         */
        @JvmStatic
        override fun setAuthToken(authToken: String) {
            IxmeRioCommon.setAuthToken(authToken)

            queryParameters["tk"] = authToken
        }

        @JvmStatic
        override fun getAuthToken(): String? {
            return queryParameters["tk"]
        }

        /**
         * 쇼라이브에서 사용할 [IxmeRioUser] 객체를 등록합니다.
         * @param user etc> user.custom 주의 - 3Depth 이상 JSON 포맷을 지원하지 않습니다.
         */
        @Deprecated("Use `IxmeRio.setUser(user: IxmeRioCommonUser?)` instead.",
        ReplaceWith("IxmeRio.setUser(user: IxmeRioCommonUser?)"))
        @JvmStatic
        override fun setUser(user: IxmeRioUser) {
            setUser(user.toCommonUser())
        }

        /**
         * Null clears authentication. Otherwise the user is stored globally and also under the
         * current access key, which happens only when an access key was set beforehand.
         */
        @JvmStatic
        override fun setUser(user: IxmeRioCommonUser?) {
            if (user == null) {
                IxmeRioCommon.clearAuth()
            } else {
                IxmeRioCommon.setUser(user)
                IxmeRioCommon.getAccessKey()?.let { accessKey ->
                    IxmeRioCommon.setUser(accessKey, user)
                }
            }
        }

        @JvmStatic
        override fun resetUser() {
            setUser(null as IxmeRioCommonUser?)
        }


        @JvmStatic
        override fun setShareScheme(shareSchemeUrl: String?) {
            // A null value stays in the map as a key with a null value; the URL build skips it.
            queryParameters["shareUrl"] = shareSchemeUrl
            _shareSchemeUrl = shareSchemeUrl
        }

        @Deprecated("Use `IxmeRio.setUtmSource(utmSource: String?)` instead.")
        @JvmStatic
        override fun setAdId(adId: String?) {
            // Null removes "adId". Unlike the utm keys, this one is kept only in the map.
            adId?.let {
                queryParameters["adId"] = it
            }?: run {
                queryParameters.remove("adId")
            }
        }
        /**
         * Null removes the map entry. Each URL build re-adds "utm_source" whenever IxmeRioCommon
         * still holds a value.
         */
        @JvmStatic
        override fun setUtmSource(utmSource: String?) {
            IxmeRioCommon.setUtmSource(utmSource)
            utmSource?.let {
                queryParameters["utm_source"] = it
            }?: run {
                queryParameters.remove("utm_source")
            }
        }
        @JvmStatic
        override fun setUtmMedium(utmMedium: String?) {
            IxmeRioCommon.setUtmMedium(utmMedium)
            utmMedium?.let {
                queryParameters["utm_medium"] = it
            }?: run {
                queryParameters.remove("utm_medium")
            }
        }
        @JvmStatic
        override fun setUtmCampaign(utmCampaign: String?){
            IxmeRioCommon.setUtmCampaign(utmCampaign)
            utmCampaign?.let {
                queryParameters["utm_campaign"] = it
            }?: run {
                queryParameters.remove("utm_campaign")
            }
        }
        @JvmStatic
        override fun setUtmContent(utmContent: String?) {
            IxmeRioCommon.setUtmContent(utmContent)
            utmContent?.let {
                queryParameters["utm_content"] = it
            }?: run {
                queryParameters.remove("utm_content")
            }
        }

        @JvmStatic
        override fun setEndpoint(endpoint: String?) {
            this.endpoint = endpoint
        }

        @JvmStatic
        override fun setPIPRatio(pipRatio: IxmeRioPIPRatio) {
            this.pipRatio = pipRatio
        }

        @JvmStatic
        override fun setActionTypeOnHandleNavigation(type: ActionType) {
            this.actionTypeOnHandleNavigation = type
        }

        /**
         * Writes the same field as setActionTypeOnHandleNavigation, so the last call of either
         * wins and both getters return it.
         */
        @JvmStatic
        override fun setNextActionOnHandleNavigation(type: ActionType) {
            this.actionTypeOnHandleNavigation = type
        }

        @JvmStatic
        override fun getPIPRatio(): IxmeRioPIPRatio = pipRatio
        @JvmStatic
        override fun getActionTypeOnHandleNavigation(): ActionType = actionTypeOnHandleNavigation
        @JvmStatic
        override fun getNextActionOnHandleNavigation(): ActionType = actionTypeOnHandleNavigation

        @Deprecated("Not used.")
        @JvmStatic
        override fun setKeepAspectOnTabletPortrait(isKeep: Boolean) {
            this.isKeepAspectOnTabletPortrait = isKeep
        }

        @Deprecated("Not used.")
        @JvmStatic
        override fun isKeepAspectOnTabletPortrait(): Boolean = isKeepAspectOnTabletPortrait

        @JvmStatic
        override fun setMuteWhenPlayStart(isMuted: Boolean) {
            isMuteWhenPlayStart = isMuted
        }



        @JvmStatic
        override fun isMuteWhenPlayStart(): Boolean = isMuteWhenPlayStart
        @JvmStatic
        override fun setMixWithOthers(isMixAudio: Boolean) {
            this.isMixAudio = isMixAudio
        }

        @JvmStatic
        override fun isMixWithOthers(): Boolean = isMixAudio

        @JvmStatic
        override fun setKeepPlayVideoOnHeadphoneUnplugged(isKeep: Boolean, isMute: Boolean) {
            this.isKeepPlayVideoOnHeadphoneUnplugged = isKeep
            this.isMuteVideoOnHeadphoneUnplugged = isMute
        }

        @JvmStatic
        override fun isKeepPlayVideoOnHeadphoneUnplugged(): Boolean = isKeepPlayVideoOnHeadphoneUnplugged

        @JvmStatic
        override fun isMuteVideoOnHeadphoneUnplugged(): Boolean = isMuteVideoOnHeadphoneUnplugged

        @JvmStatic
        override fun setAutoResumeVideoOnCallEnded(isAutoResume: Boolean) {
            isAutoResumeVideoOnCallEnded = isAutoResume
        }

        @JvmStatic
        override fun isAutoResumeVideoOnCallEnded(): Boolean = isAutoResumeVideoOnCallEnded

        /**
         * Empty, null or unparsable colors are ignored silently and the previous loading setting
         * stays.
         */
        @Deprecated("Use `IxmeRio.setLoadingProgressColor(@ColorInt colorInt: Int)` instead.")
        @JvmStatic
        override fun setLoadingProgressColor(hexColor: String?) {
            if (!hexColor.isNullOrEmpty()) {
                try {
                    val colorInt = Color.parseColor(hexColor)
                    setLoadingProgressColor(colorInt)
                } catch (e: Exception) {

                }
            }
        }
        /**
         * Progress color and loading animation are exclusive; setting one zeroes the other, and 0
         * means unset. This setter also drops the saved preview options.
         */
        @JvmStatic
        override fun setLoadingProgressColor(@ColorInt colorInt: Int) {
            progressColor = colorInt
            animationImageDrawable = 0
            savedPreviewOptions = null
        }

        @JvmStatic
        override fun setSystemBarColor(data: IxmeRioPlayerSystemBarColorData) {
            systemBarColorData = data
        }

        @JvmStatic
        override fun setLoadingAnimation(@DrawableRes drawableRes: Int) {
            // Unlike the color setter, this keeps the saved preview options.
            animationImageDrawable = drawableRes
            progressColor = 0
        }

        @JvmStatic
        override fun setEnterPipModeOnBackPressed(isEnterPipMode: Boolean) {
            this.isEnterPipModeOnBackPressed = isEnterPipMode
        }

        @JvmStatic
        override fun isEnterPipModeOnBackPressed() = isEnterPipModeOnBackPressed

        @JvmStatic
        override fun setAutoCloseWhenAppDestroyed(isAutoClosed: Boolean) {
            this.isAutoCloseWhenAppDestroyed = isAutoClosed
        }

        @JvmStatic
        override fun isAutoCloseWhenAppDestroyed() = isAutoCloseWhenAppDestroyed

        @JvmStatic
        override fun setUsingLocalLanding(isUsed: Boolean) {
            this.usingLocalLanding = isUsed
        }

        @JvmStatic
        override fun setPlayerScreenCaptureEnabled(isEnabled: Boolean) {
            this.isPlayerScreenCaptureEnabled = isEnabled
        }

        @JvmStatic
        override fun setResizeMode(resizeMode: IxmeRioResizeMode) {
            this.resizeMode = resizeMode
        }

        internal fun getResizeMode(): IxmeRioResizeMode = resizeMode

        @JvmStatic
        override fun isPlayerScreenCaptureEnabled() = isPlayerScreenCaptureEnabled

        @Deprecated(
            message = "Use `IxmeRio.setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply { statusBarColor = Color.TRANSPARENT })` instead.", ReplaceWith(
                "IxmeRio.setSystemBarColor(IxmeRioPlayerSystemBarColorData().apply { statusBarColor = Color.TRANSPARENT })"
            )
        )
        /**
         * When enabled, replaces all system bar settings with defaults plus a transparent status
         * bar. Colors set earlier through setSystemBarColor are lost.
         */
        @JvmStatic
        override fun setStatusBarTransparent(isEnabled: Boolean) {
            if (!isEnabled) return
            val data = IxmeRioPlayerSystemBarColorData()
            data.statusBarColor = Color.TRANSPARENT
            setSystemBarColor(data)
        }

        @JvmStatic
        override fun setVisibleStatusBar(isVisible: Boolean) {
            isVisibleStatusBar = isVisible
        }

        @JvmStatic
        override fun isVisibleStatusBar() = isVisibleStatusBar


        /**
         * In-app PIP needs both flags; showInAppPip does nothing when isEnabled is false.
         */
        @JvmStatic
        override fun setEnabledPictureInPictureMode(isEnabled: Boolean, useInAppPip: Boolean) {
            isEnabledPictureInPictureMode = isEnabled
            this.useInAppPip = useInAppPip
        }

        @JvmStatic
        override fun isInAppPipMode() : Boolean {
            return useInAppPip
        }
        @JvmStatic
        override fun isEnabledPictureInPictureMode() : Boolean {
            return isEnabledPictureInPictureMode
        }

        @JvmStatic
        override fun setSoundFocusHandling(listener: OnAudioFocusListener?) {
            // Turns off audio mixing even when the listener is null. A later
            // setMixWithOthers(true) turns it back on.
            this.isMixAudio = false
            onAudioFocusListener = listener
        }


        fun setOnPipSwitchListener(listener: OnPipSwitchListener?) {
            onPipSwitchListener = listener
        }

        internal fun setOnAudioMuteListener(listener: OnAudioMuteListener?) {
            onAudioMuteListener = listener
        }

        internal fun setOnShareListener(listener: OnShareListener?) {
            onShareListener = listener
        }

        internal fun setOnCustomDialogDismissListener(listener: DialogInterface.OnDismissListener?) {
            onCustomDialogDismissListener = listener
        }

        @JvmStatic
        override fun mute() {
            onAudioMuteListener?.onMute()
        }

        @JvmStatic
        override fun unmute() {
            onAudioMuteListener?.onUnmute()
        }

        @JvmStatic
        override fun showShareDialog(intent: Intent) {
            onShareListener?.onShare(intent)?: run {
                getcontext()?.let { context ->
                    Log.e(context.getString(cloud.ixmerio.sdk.common.R.string.ixmerio_common_log_tag), context.getString(cloud.ixmerio.sdk.common.R.string.ixmerio_common_null_log,"Not init"))
                }
            }
        }

        @JvmStatic
        override fun showShareDialog(url: String) {
            onShareListener?.onShare(url)?: run {
                getcontext()?.let { context ->
                    Log.e(context.getString(cloud.ixmerio.sdk.common.R.string.ixmerio_common_log_tag), context.getString(cloud.ixmerio.sdk.common.R.string.ixmerio_common_null_log,"Not init"))
                }
            }
        }

        @JvmStatic
        override fun setChatViewTypeface(typeface: Typeface?) {
            IxmeRioCommon.setTextTypeface(typeface)
        }
        @Deprecated(
            message = "Use `IxmeRioCommon.setTextTypeface(typeface: Typeface?)` instead.",
            replaceWith = ReplaceWith(
                "IxmeRioCommon.setTextTypeface(typeface: Typeface?)"
            )
        )
        @JvmStatic
        override fun setChatViewTypeface(inputBoxTypeface: Typeface?, sendButtonTypeface: Typeface?) {
            // The input box typeface wins. The send button typeface is used only when the input
            // box typeface is null.
            inputBoxTypeface?.let {
                IxmeRioCommon.setTextTypeface(it)
            }?: kotlin.run {
                IxmeRioCommon.setTextTypeface(sendButtonTypeface)
            }
        }

        /**
         * Takes precedence over the version detected from the package in buildIxmeRioUri.
         */
        @JvmStatic
        override fun setAppVersion(appVersion: String) {
            queryParameters[APP_VERSION] = appVersion
        }
        @JvmStatic
        override fun getAppVersion(): String? {
            return queryParameters[APP_VERSION]
        }

        /**
         * Only drops references. Unlike the in-app PIP bitmap, this bitmap is not recycled here.
         */
        internal fun clearTransitionBitmap() {
            transitionBitmap = null
            activityOptionsCompatForPreviewTransitionAnimation = null
        }

        internal fun updateInAppPipTransitionBitmap(bitmap: Bitmap?) {
            inAppPipTransitionBitmap = bitmap
        }

        /**
         * Recycles the bitmap only when it is not already recycled. Anything still drawing it can
         * no longer do so.
         */
        internal fun clearInAppPipTransitionBitmap() {
            inAppPipTransitionBitmap.takeIf { (it?.isRecycled == false) }?.recycle()
            inAppPipTransitionBitmap = null
        }

        /**
         * Has no effect while transition options are already set. They stay set until
         * clearTransitionBitmap runs. The view may be the preview itself or a parent containing
         * R.id.preview; otherwise nothing is set.
         */
        @JvmStatic
        override fun setPreviewTransitionAnimation(activity: Activity, view: View?) {
            if (activityOptionsCompatForPreviewTransitionAnimation != null) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val previewView  = (view as? IxmeRioPreview)?:
                view?.findViewById<View>(R.id.preview) as? IxmeRioPreview ?: return
                // A landscape transition view or a tablet gets no shared-element transition.
                // Example: a 160x90 view is skipped, while a 90x160 view on a phone gets the
                // transition.
                if (!(previewView.transitionView.width > previewView.transitionView.height || activity.isTablet())) {
                    try {
                        activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            previewView.transitionView,
                            previewView.transitionView.transitionName
                        )
                        transitionBitmap = previewView.getCurrentBitmap()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // On failure both the options and the bitmap are dropped, so the next play
                        // starts without a transition.
                        clearTransitionBitmap()
                    }
                }
            }
        }

        @Deprecated("Use `IxmeRioCommon.sendCommandMessage(command: String?, payload: Map<String, Any?>)` instead.")
        @JvmStatic
        override fun sendCommandMessage(command: String?, payload: String?) {
            // Only top-level keys are converted. Nested objects and arrays stay JSONObject or
            // JSONArray values in the map.
            val payloadData = if (payload.isNullOrEmpty()) mapOf() else toMap(JSONObject(payload))?: mapOf()
            sendCommandMessage(command, payloadData)
        }
        @JvmStatic
        override fun sendCommandMessage(command: String?, payload: Map<String, Any?>) {
            // Requires initialization. The LiveData value is set on the main looper because
            // LiveData.setValue must run on the main thread.
            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            Handler(Looper.getMainLooper()).post {
                sendCommandMessageLiveData.value =
                    IxmeRioPlayerSendCommandMessage(command, payload)
            }
        }

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        @JvmStatic
        override fun setUiMessage(type: UiMessageType, message: String) {
            when (type) {
                UiMessageType.NOT_SUPPORT_PIP -> notSupportPipMessage = message
            }
        }

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        @JvmStatic
        override fun setUiMessage(type: UiMessageType, @StringRes res: Int) {
            // Requires initialization to resolve the string resource; otherwise the stored message
            // is unchanged.
            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            when (type) {
                UiMessageType.NOT_SUPPORT_PIP -> notSupportPipMessage = getcontext()?.getString(res)
            }
        }

        @Deprecated("Use `IxmeRioHandler.onError(context: Context, code: String, message: String)` instead.")
        @JvmStatic
        override fun getUiMessage(type: UiMessageType): String? {
            return when (type) {
                UiMessageType.NOT_SUPPORT_PIP -> notSupportPipMessage
            }
        }

        /**
         * Ignored for a null dialog or when no live player fragment manager exists; a null manager
         * counts as destroyed. Any previous custom dialog is dismissed first.
         * commitNowAllowingStateLoss lets the dialog be added after the player saved its state,
         * and creates its dialog at once, so the dismiss listener can be attached.
         * Exceptions are swallowed.
         */
        @JvmStatic
        override fun showDialogFragment(dialogFragment: DialogFragment?) {
            if (dialogFragment == null) {
                return
            }
            if (playerFragmentManager?.isDestroyed != false) {
                return
            }
            try {
                playerFragmentManager?.run {
                    closeDialogFragment()

                    customerDialogFragment = dialogFragment
                    val transaction = beginTransaction()
                    transaction.add(dialogFragment, "IxmeRio")
                    transaction.commitNowAllowingStateLoss()

                    dialogFragment.dialog?.setOnDismissListener(onCustomDialogDismissListener)
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        override fun showDialogFragment() {
            customerDialogFragment?.let {
                try {
                    it.dialog?.show()
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }
        }

        @JvmStatic
        override fun hideDialogFragment() {
            customerDialogFragment?.let {
                try {
                    it.dialog?.hide()
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }
        }

        /**
         * The field is cleared only when the dismiss succeeds. After a failure the old dialog is
         * still the one shown and hidden.
         */
        @JvmStatic
        override fun closeDialogFragment() {
            customerDialogFragment?.let {
                try {
                    it.dismissAllowingStateLoss()
                    customerDialogFragment = null
                } catch (e: Exception) {
                    errorIxmeRioLog(e)
                }
            }
        }

        @JvmStatic
        override fun getSDKVersion(): String {
            return "1.8.4"
        }

        @JvmStatic
        override fun setHandler(handler: IxmeRioHandler) {
            this.handler = handler
        }

        internal fun navigation(context: Context, url: String) {
            handler?.run {
                this.handleNavigation(context, url)
                logInternal(
                    "IxmeRioLogType.CALLBACK",
                    "handleNavigation >> url=$url"
                )
            } ?: kotlin.run {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            }
        }

        internal fun downloadCoupon(
            context: Context,
            couponId: String,
            callback: IxmeRioHandlerCallback
        ) {
            handler?.run {
                this.handleDownloadCoupon(context, couponId, callback)
                logInternal(
                    "IxmeRioLogType.CALLBACK",
                    "handleDownloadCoupon >> couponId=$couponId"
                )
            } ?: kotlin.run {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            }
        }

        internal fun customAction(
            context: Context,
            id: String,
            type: String,
            payload: JSONObject,
            callback: IxmeRioHandlerCallback
        ) {
            // Both handleCustomAction overloads are called, with the JSON object and then with its
            // string form. A handler implementing both receives each action twice.
            handler?.run {
                this.handleCustomAction(context, id, type, payload, callback)
                this.handleCustomAction(context, id, type, payload.toString(), callback)
                logInternal(
                    "IxmeRioLogType.CALLBACK",
                    "handleCustomAction >> id=$id, type=$type, payload=$payload"
                )
            } ?: kotlin.run {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            }
        }

        /**
         * The status LiveData is updated only while a handler is set. The setter requires the main
         * thread.
         */
        internal fun changedPlayerStatus(isPipMode: Boolean, playerLifecycle: PlayerLifecycle) {
            handler?.run {
                _playerStatusLiveData.value = IxmeRioPlayerStatus(isPipMode, playerLifecycle)
                this.onChangedPlayerStatus(isPipMode, playerLifecycle)
                logInternal(
                    "IxmeRioLogType.CALLBACK",
                    "onChangedPlayerStatus >> isPipMode=$isPipMode, playerLifecycle=${playerLifecycle.name}"
                )
            } ?: kotlin.run {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            }
        }

        internal fun onError(context: Context, error: IxmeRioCommonError) {
            // Both onError overloads are called. The string form passes the code as text and an
            // empty message when the error has none.
            handler?.run {
                this.onError(context, error.code.toString(), error.message ?: "")
                this.onError(context, error)
                logInternal(
                    "IxmeRioLogType.CALLBACK",
                    "onError >> $error"
                )
            } ?: kotlin.run {
                Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET)
            }
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(campaignKey: String) {
            queryParameters["ck"] = campaignKey
            val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
            startLivePlayerActivity(getcontext(), ixmerioSessionId)
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(context: Context, campaignKey: String) {
            queryParameters["ck"] = campaignKey
            val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
            startLivePlayerActivity(context, ixmerioSessionId)
        }

        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead.")
        @JvmStatic
        override fun play(
            context: Context,
            campaignKey: String,
            keepWindowStateOnPlayExecuted: Boolean,
        ) {
            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            val isEqualCampaign = (queryParameters["ck"] == campaignKey)

            // Only a joined, running, same-campaign player in PIP with
            // keepWindowStateOnPlayExecuted is refreshed in place. Every other case starts a new
            // player.
            if (isSuccessCampaignJoin && isRunningPlayer(getcontext()) && isEqualCampaign && keepWindowStateOnPlayExecuted && status == Status.PIP) {
                Handler(Looper.getMainLooper()).post {
                    changeUserLiveData.value = (
                            IxmeRioPlayerChangeUser(
                                buildIxmeRioUri().toString()
                            )
                            )
                }
            } else {
                queryParameters.set("eSlSid", IxmeRioCommon.makeIxmerioSeesionId())
                play(context, campaignKey)
            }


        }

        @JvmStatic
        override fun play(
            context: Context,
            data: IxmeRioPlayerData
        ) {
            val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
            play(context, data, ixmerioSessionId)
        }

        /**
         * Shared play path for every non-deprecated entry point. A player is reused only when two
         * conditions hold: keepWindowStateOnPlayExecuted is set and the player is in PIP or
         * InAppPIP. In that case the window state is kept and only the landing URL is rebuilt. In
         * every other case any running player task is finished first and a new player is launched
         * with the given session id.
         */
        internal fun play(
            context: Context,
            data: IxmeRioPlayerData,
            ixmerioSessionId: String
        ) {
            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            val currentCampaignKey = (queryParameters["ck"])
            // A null current campaign key never counts as the same player, so the first play after
            // clearParameters always launches fresh.
            val existSamePlaye = ((currentCampaignKey != null && (currentCampaignKey == data.campaignKey)))
            // True regardless of campaign key. Keeping an in-app PIP window overrides the
            // same-campaign test below.
            val remainInAppPipWithExistedKey = data.keepWindowStateOnPlayExecuted && status == Status.InAppPIP
            // The referrer is capped at 1024 characters: a 1500-character referrer sends its first
            // 1024. It is written before the early return, so the refreshed URL from
            // refreshUserData also carries it, and then it is dropped.
            data.referrer?.run {
                queryParameters["referrer"] = this.take(1024)
            }
            if (remainInAppPipWithExistedKey || (isSuccessCampaignJoin && isRunningPlayer(getcontext()) && existSamePlaye)  ) {
                // Reached either by an in-app PIP keep request or by a joined, running,
                // same-campaign player. Only the keep-window case with PIP or InAppPIP returns
                // early. A keep request in Full status falls through and relaunches.
                if (data.keepWindowStateOnPlayExecuted) {
                    if (status == Status.PIP || status == Status.InAppPIP) {
                        queryParameters["ck"] = data.campaignKey
                        refreshUserData()
                        return
                    }
                }else {
                    if (isRunningPlayer(getcontext())) {
                        finishActivityWhenRunning(context)
                    }
                }
            } else {
                if (isRunningPlayer(getcontext())) {
                    finishActivityWhenRunning(context)
                }

            }
            // Always runs unless the refresh branch above returned. launchPlayer writes the
            // campaign key and session id into queryParameters before the URL is built.
            launchPlayer(data.campaignKey, ixmerioSessionId, context)
        }

        /**
         * Prepares the parameters and builds the URL now, without starting the activity. One-shot
         * parameters are consumed here, and later setter calls do not change the returned intent.
         */
        @JvmStatic
        override fun intentPlay(context: Context, data: IxmeRioPlayerData): Intent {
            queryParameters["ck"] = data.campaignKey
            data.referrer?.run {
                queryParameters["referrer"] = this.take(1024)
            }
            val ixmerioSessionId = IxmeRioCommon.makeIxmerioSeesionId()
            queryParameters["eSlSid"] = ixmerioSessionId
            return videoViewIntent(context, ixmerioSessionId)
        }

        @JvmStatic
        override fun close() {

            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            // Asynchronous: the player observes closeLiveData, and nothing changes until the
            // posted block runs on the main thread.
            Handler(Looper.getMainLooper()).post {
                closeLiveData.value = true
            }
        }

        /**
         * Stores the lowercased enum name, e.g. SDK_DIRECT becomes "sdk_direct". The next URL
         * build consumes it.
         */
        internal fun setFromForAnalytics(from: IxmeRioAnalytics.From) {
            queryParameters["_from"] = from.name.lowercase(Locale.ROOT)
        }

        @JvmStatic
        override fun addParameter(key: String, value: String?) {
            queryParameters[key] = value
        }

        @JvmStatic
        override fun removeParameter(key: String) {
            queryParameters.remove(key)
        }

        internal fun clearParameters() {
            queryParameters.clear()
        }

        internal fun isTransparentStatusBar(): Boolean {
                return systemBarColorData.statusBarColor == Color.TRANSPARENT
            }

        internal fun isTaskBarIsOpened(): Boolean {
                return systemBarColorData.isTaskBarOpened
            }

        internal fun isTransparentNavigationBar(): Boolean {
                return systemBarColorData.navigationBarColor == Color.TRANSPARENT
            }

        /**
         * Restores only the listed playback options and disposes IxmeRioCommon. Query parameters,
         * screen capture, resize mode, system bar data and PIP settings keep their values.
         */
        internal fun resetOptions() {
            actionTypeOnHandleNavigation = ActionType.PIP
            pipRatio = IxmeRioPIPRatio.RATIO_9X16
            isKeepPlayVideoOnHeadphoneUnplugged = false
            isMuteVideoOnHeadphoneUnplugged = false
            isAutoResumeVideoOnCallEnded = true
            isEnterPipModeOnBackPressed = false
            isAutoCloseWhenAppDestroyed = true
            isMuteWhenPlayStart = false
            isMixAudio = true
            IxmeRioCommon.dispose()
            progressColor = 0
            animationImageDrawable = 0
            savedPreviewOptions = null
        }
        @Deprecated("Use `IxmeRio.play(context: Context, data: IxmeRioPlayerData)` instead. IxmeRioPlayerData `keepWindowStateOnPlayExecuted` argument")
        @JvmStatic
        override fun fullSize() {
            // Relaunches only from PIP. In other states the call does nothing.
            if (status == Status.PIP) {
                startLivePlayerActivity(getcontext(), IxmeRioCommon.makeIxmerioSeesionId())
            }
        }

        /**
         * A null context always counts as not running.
         */
        @JvmStatic
        override fun isRunningPlayer(context: Context?): Boolean {
            run {
                context?.let {
                    return isRunningActivity(it, IxmeRioPlayerActivity::class.java.name)
                }
            }
            return false
        }

        @JvmStatic
        override fun isShowingPreviewPopup(): Boolean {
            return IxmeRioBasePreview.isShowing()
        }

        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        @JvmStatic
        override fun showPreviewPopup(activity: Activity, accessKey: String, campaignKey: String, canTransition: Boolean, canVibrated: Boolean, useCloseButton: Boolean, position: IxmeRioPreviewPositionConfig) {
            showPreviewInternal(
                activity,
                IxmeRioPreviewData(activity, accessKey, campaignKey).apply {
                    this.canTransition = canTransition
                    this.canVibrated = canVibrated
                    this.useCloseButton = useCloseButton
                    this.position = position
                }
            )
        }

        @Deprecated("Use `IxmeRio.showPreviewPopup(activity: Activity, data: IxmeRioPreviewData)` instead.")
        @JvmStatic
        override fun showPreviewPopup(data: IxmeRioPreviewData) {
            data.getActivity()?.let {
               showPreviewInternal(it, data)
            }
        }
        @JvmStatic
        override fun showPreviewPopup(activity: Activity, data: IxmeRioPreviewData): IxmeRioPreview? {
            // The options are saved even when the popup is refused, so a later
            // showPreviewPopup(activity, campaignKey) reuses them.
            savedPreviewOptions = data
            return showPreviewInternal(activity, data)
        }

        /**
         * Shown only when no player is running, the activity is not finishing, and both OS PIP and
         * in-app PIP are enabled.
         */
        @JvmStatic
        override fun showInAppPip(activity: Activity) {
            if (isRunningPlayer(activity)) return
            if (activity.isFinishing) return
            if (isEnabledPictureInPictureMode() && isInAppPipMode()) {
                IxmeRioPreview.showInAppPopupInternal(activity)
            }
        }


        @JvmStatic
        fun setPreviewOptions(data: IxmeRioPreviewData) {
            savedPreviewOptions = data
        }

        @JvmStatic
        fun getPreviewOptions(): IxmeRioPreviewData? {
            return savedPreviewOptions
        }

        internal var previewOptions: IxmeRioPreviewData?
            get() = savedPreviewOptions
            set(value) {
                savedPreviewOptions = value
            }

        /**
         * Preview popup 표출 함수 (메인스레드가 아닌 경우 메인스레드로 전달 후 null 반환)
         */
        @JvmStatic
        fun showPreviewPopup(activity: Activity, campaignKey: String): IxmeRioPreview? {
            // Off the main thread the call is re-posted to the main looper and this call returns
            // null. The popup, if any, appears later.
            if (Looper.getMainLooper().thread != Thread.currentThread()) {
                Log.w(TAG, "showPreviewPopup should be called on main thread. Posting to main thread.")
                Handler(Looper.getMainLooper()).post {
                    showPreviewPopup(activity, campaignKey)
                }
                return null
            }

            // A different campaign, or no saved options at all, resets the global preview manager
            // before the popup is shown.
            if (savedPreviewOptions?.campaignKey != campaignKey) {
                IxmeRioGlobalPreviewManager.resetForCampaignChange()
            }
            // Saved options are reused with only the campaign key replaced, so earlier preview
            // settings carry over to the new campaign.
            val previewData = savedPreviewOptions?:IxmeRioPreviewData(campaignKey)
            previewData.campaignKey = campaignKey
            savedPreviewOptions = previewData
            return showPreviewPopup(activity, previewData)
        }

        /**
         * Preview popup 숨김 함수
         */
        @JvmStatic
        override fun hidePreviewPopup() {
            IxmeRioPreview.hidePopup()
        }
        /**
         * Acts only in InAppPIP status. The status is reset to None before the global preview
         * manager hides the window.
         */
        @JvmStatic
        fun hideInAppPip() {
            if (status == Status.InAppPIP) {
                status = Status.None
                IxmeRioGlobalPreviewManager.hide(true)
            }
        }



        /**
         * 쇼라이브 재생화면을 OS 레벨의 PiP 화면으로 전환하기 위한 메서드
         */
        @JvmStatic
        override fun startPictureInPicture() {
            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            Handler(Looper.getMainLooper()).post {
                setPIPModeLiveData.value = true
            }
        }


        /**
         * 쇼라이브 재생화면을 OS 레벨의 PiP 상태에서  전체화면으로 전환하기 위한 메서드
         */
        @JvmStatic
        override fun stopPictureInPicture() {
            getcontext() ?: run {
                Log.d(TAG,ERROR_NOT_INITIALIZED)
                return
            }
            Handler(Looper.getMainLooper()).post {
                setFullModeLiveData.value = true
            }
        }

        /**
         * False when no player activity instance exists.
         */
        @JvmStatic
        fun isShowingOSPIP(): Boolean {
            return IxmeRioPlayerActivity.getCurrentInstance()?.isPipModeValue() ?: false
        }

        /**
         * The referrer is capped at 1024 characters and sent with this one URL. The access and
         * campaign keys stay in queryParameters afterwards.
         */
        internal fun makeLandingUrl(accessKey: String, campaignKey: String,referrer:String?): String {
            referrer?.run {
                queryParameters["referrer"] = this.take(1024)
            }
            return makeLandingUrl(accessKey, campaignKey)
        }

        @JvmStatic
        override fun sendEvent(
            context: Context,
            name: String,
            feature: IxmeRioLog.Feature,
            parameter: Map<String, Any?>?
        ) {
            // Uses the campaign key currently in queryParameters, which may be null before any
            // play.
            sendEvent(context, name, feature, this.campaignKey, parameter)
        }

        @JvmStatic
        override fun sendEvent(
            context: Context,
            name: String,
            feature: IxmeRioLog.Feature,
            campaignKey: String?,
            parameter: Map<String, Any?>?
        ) {
            // The event reaches the handler three ways: as an "EVENT_LOG" command, through log,
            // and through onEvent. Without a handler the event is dropped.
            val data = IxmeRioLog.Data(name, feature.text, campaignKey, parameter)
            handler?.onReceivedCommand(context, "EVENT_LOG", data.toJSONObject())
            handler?.log(data)
            handler?.onEvent(context, data)
        }

        internal fun logInternal(type: String, message: String) {
            debugIxmeRioLog("IxmeRio Log " + "internal type : " + type +" message : " + message)

        }

        // From the 1.4.3 IxmeRio (Java): the close-button setting that the overlay IxmeRioPreviewService observes
        @JvmField
        val isUsedCloseButton = MutableLiveData<Boolean>(false)



    }



}
