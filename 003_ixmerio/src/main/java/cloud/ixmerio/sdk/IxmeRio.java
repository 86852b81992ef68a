/*
 * Static entry point for an Android live-broadcast player. Configuration lives in static fields
 * and in the shared queryParameters map, which buildIxmeRioUri turns into the landing URI that
 * VideoViewActivity and IxmeRioPreviewService are started with. Commands to a running player
 * (close, PIP, full size, command messages, preview hide and resume, user change) go out as
 * package-scoped LocalBroadcastManager intents posted to the main looper. Events coming back from
 * the player (navigation, coupons, custom actions, status changes, errors) are forwarded to the
 * optional IxmeRioHandler and echoed to the optional log viewer. init must run first, because
 * most entry points log and return while application is null, and nothing here is synchronized.
 */
package cloud.ixmerio.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.ixmerio.logger.IxmeRioLogType;
import cloud.ixmerio.logger.IxmeRioLogViewer;
import cloud.ixmerio.sdk.common.IxmeRioCommon;
import cloud.ixmerio.sdk.common.IxmeRioPreviewPositionConfig;
import cloud.ixmerio.sdk.extension.TimberExtensionKt;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>Ixmerio Main Class</p>
 */
@Keep
public class IxmeRio {

    /**
     * Current player mode, starting at None. play(String, boolean) and fullSize read it to choose
     * their branch, and it changes only through setStatus or direct assignment to this public
     * field.
     */
    public static Status status = Status.None;

    public static final String APP_VERSION = "appVersion";

    /**
     * Kept private so outside code only sees the read-only LiveData from getPlayerStatusLiveData.
     * It starts as not PIP with a null lifecycle, and release restores that value.
     * LiveData.setValue must run on the main thread, so every writer here inherits that rule.
     */
    private static final MutableLiveData<IxmeRioPlayerStatus> playerStatusLiveData = new MutableLiveData<>(new IxmeRioPlayerStatus(false, null));

    /**
     * Single source of the landing URI's query string: every setter below writes into it and
     * buildIxmeRioUri appends all of its entries. It is a plain HashMap, so the parameter order
     * in the URI is not fixed and concurrent access is not guarded. The "_from" and "referrer"
     * entries are removed after every URI build.
     */
    public static Map<String, String> queryParameters = new HashMap<>();

    /**
     * Read through isSuccessCampaignJoin() as the first condition for sending a user change
     * instead of restarting the player; no method in this class assigns it.
     */
    public static boolean isSuccessCampaignJoin = false;

    /**
     * The fragment manager that showDialogFragment(DialogFragment) shows into; while it is null
     * that call does nothing, and release sets it back to null.
     */
    public static FragmentManager playerFragmentManager = null;
    /**
     * The last dialog fragment shown through showDialogFragment; the no-argument show, hide and
     * close methods act on it, and closeDialogFragment clears it after a successful dismiss.
     */
    public static DialogFragment customerDialogFragment = null;

    /**
     * Holds the launcher registered by the most recently created AppCompatActivity, since every
     * creation overwrites it. The deprecated permission flow launches the settings screen through
     * it, and it is null before registerActivityListener has seen an activity and after release.
     */
    public static ActivityResultLauncher<Intent> overlayPermissionRequestResult = null;
    /**
     * Also serves as the flag that callbacks were already built, so registerActivityListener runs
     * its body at most once until unregisterActivityListener clears it.
     */
    public static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;
    /**
     * Set only by init; almost every entry point checks it and logs ERROR_NOT_INITIALIZED while it
     * is null.
     */
    public static Application application;
    @Nullable
    public static IxmeRioHandler handler;
    /**
     * Counts how many times the permission dialog path was entered since the last reset; it is
     * reset to 0 once overlay permission is found granted.
     */
    public static int overlayPermissionRequestCount = 0;
    /**
     * Empty by default; buildIxmeRioUri uses its built-in endpoint whenever this is null or
     * empty.
     */
    public static String endpoint = "";
    /**
     * Cached lazily by isRunningActivity and isAlive from whatever context they get first; release
     * clears it so the next check fetches it again.
     */
    public static ActivityManager activityManager;
    @Nullable
    public static ServiceConnection previewServiceConnection;
    public static IxmeRioPIPRatio pipRatio = IxmeRioPIPRatio.RATIO_9X16;
    public static ActionType actionTypeOnHandleNavigation = ActionType.PIP;
    public static boolean isKeepAspectOnTabletPortrait = true;
    public static boolean isMuteStart = false;
    public static boolean isMixAudio = false;
    public static boolean isKeepPlayVideoOnHeadphoneUnplugged = false;
    public static boolean isMuteVideoOnHeadphoneUnplugged = false;
    public static boolean isAutoResumeVideoOnCallEnded = true;
    public static final MutableLiveData<Boolean> isUsedCloseButton = new MutableLiveData<>(false);
    /**
     * progressColor and animationImageDrawable are mutually exclusive: each setter resets the
     * other to its empty value ("" or 0).
     */
    public static String progressColor = "";
    public static int animationImageDrawable = 0;
    public static boolean isEnterPipModeOnBackPressed = false;
    public static boolean isAutoClosed = true;
    public static boolean useLocalLanding = true;
    /**
     * Starts from the build configuration flag and changes only through
     * setPlayerScreenCaptureEnabled.
     */
    public static boolean isPlayerScreenCaptureEnabled = BuildConfig.PLAYER_SCREEN_CAPTURE_ENABLED;
    public static boolean isStatusBarTransparent = false;
    public static boolean isEnabledPictureInPictureMode = true;

    @Nullable
    public static OnAudioFocusListener onAudioFocusListener = null;
    @Nullable
    public static OnAudioMuteListener onAudioMuteListener = null;
    @Nullable
    public static OnShareListener onShareListener = null;
    @Nullable
    public static DialogInterface.OnDismissListener onCustomDialogDismissListener = null;
    @Deprecated
    @Nullable
    public static String notSupportPipMessage = null;
    /**
     * Remembers the last user passed to setUser so that setUser(null) knows which custom parameter
     * keys to remove from queryParameters.
     */
    @Nullable
    private static IxmeRioUser ixmeRioUser = null;
    @Nullable
    public static ActivityOptionsCompat activityOptionsCompatForPreviewTransitionAnimation = null;
    @Nullable
    public static Bitmap transitionBitmap = null;
    @Nullable
    public static IxmeRioLogViewer logViewer = null;

    public static final String TAG = "IxmeRio";
    public static final String ERROR_NOT_INITIALIZED = "IxmeRio is not initialized.";
    public static final String ERROR_HANDLER_WAS_NOT_SET = "IxmeRio handler not set.";

    /**
     * init ixmerio sdk. need a application context.
     *
     * @param application application context
     * */
    public static void init(@NonNull Application application) {
        // Only stores the application; lifecycle callbacks are registered separately by
        // registerActivityListener, which showPreview(String) calls.
        IxmeRio.application = application;
    }

    public static void registerActivityListener() {
        // Callbacks already exist, so a second call neither builds nor registers them again.
        if (activityLifecycleCallbacks != null) {
            return;
        }

        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                // The Activity Result API is only used on AppCompatActivity, so plain activities
                // never replace the permission launcher.
                if (!(activity instanceof AppCompatActivity)) {
                    return;
                }

                // Registration happens in onActivityCreated because the Activity Result API
                // requires registering before the activity is started. Each new AppCompatActivity
                // replaces the stored launcher, so the result returns to the most recently created
                // one.
                overlayPermissionRequestResult = ((AppCompatActivity) activity).registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), result -> {
                        // Android 6.0 이상에서 Overlay 권한이 허용된 경우에만 미리보기를 다시 띄운다.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(activity)) {
                            return;
                        }

                        // Clearing the counter once permission is granted means a later revoke and
                        // re-request starts counting from 1 again.
                        resetOverlayPermissionRequestCount();
                        // The campaign key comes from the stored "ck" entry, since the result
                        // callback has no other access to the key that was requested.
                        showPreview(queryParameters.get("ck"));
                    });
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                TimberExtensionKt.debug("onActivityStarted");
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                TimberExtensionKt.debug("onActivityPaused");
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                TimberExtensionKt.debug("onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                TimberExtensionKt.debug("onActivitySaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Without an application there is no package to check tasks against, so
                // destruction events are ignored.
                if (application == null) {
                    return;
                }

                TimberExtensionKt.debug("onActivityDestroyed - " + activity.getLocalClassName() + " / " + application.getPackageName());

                // Closing happens only when auto close is on and isAlive finds no task besides one
                // holding only the player. For example, when the last host activity is destroyed
                // and only a one-activity VideoViewActivity task remains, the count is 0, isAlive
                // returns false and ACTION_CLOSE is broadcast.
                if (isAutoCloseWhenAppDestroyed() && !isAlive(application)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CLOSE");
                        // The intent is scoped to the app's own package, and it is sent through
                        // LocalBroadcastManager so it stays inside the process.
                        intent.setPackage(activity.getPackageName());
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                    });
                }
            }
        };

        // If init has not run, the callbacks are built but never registered. Because
        // activityLifecycleCallbacks is already non-null, later calls return at the guard even
        // after init, until unregisterActivityListener clears it.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    public static void unregisterActivityListener() {
        // Assumes init has run; clearing the field afterwards lets registerActivityListener build
        // and register fresh callbacks.
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        activityLifecycleCallbacks = null;
    }

    /**
     * Release the ixmerio instance.
     */
    public static void release() {
        // Drops only cached system and UI references and resets the status LiveData.
        // queryParameters, options, listeners, handler and application stay as they are.
        activityManager = null;
        overlayPermissionRequestResult = null;
        previewServiceConnection = null;
        playerFragmentManager = null;
        playerStatusLiveData.setValue(new IxmeRioPlayerStatus(false, null));
    }

    /**
     * configure via `AccessKey`.<br>
     *
     * @deprecated {@link #setAccessKey(String)} 사용을 권장합니다.
     *
     * @param accessKey `AccessKey` 관리자 페이지에서 발급
     */
    @Deprecated
    public static void configure(@NonNull String accessKey) {
        // Delegates to setAccessKey, so the key ends up in both IxmeRioCommon and the "ak"
        // parameter.
        setAccessKey(accessKey);
    }

    /**
     * set AccessKey.<br>
     *
     * @param accessKey `AccessKey` 관리자 페이지에서 발급
     */
    public static void setAccessKey(@NonNull String accessKey) {
        // The key is stored twice; buildIxmeRioUri later overwrites "ak" with IxmeRioCommon's
        // key whenever that key is non-null.
        IxmeRioCommon.setAccessKey(accessKey);
        queryParameters.put("ak", accessKey);
    }

    /**
     * set Campaign Key.<br>
     *
     * @param campaignKey `CampaignKey` 관리자 페이지에서 발급
     */
    public static void setCampaignKey(@NonNull String campaignKey) {
        // Stored under "ck" until it is replaced by a play, preview or landing URL call, or
        // removed by play() or clearParameters.
        queryParameters.put("ck", campaignKey);
    }

    /**
     * 저장된 campaign key 를 반환합니다.<br>
     *
     * @return campaign key or null
     */
    @Nullable
    public static String getCampaignKey() {
        return queryParameters.get("ck");
    }

    /**
     * set sso auth token.<br>
     *
     * @param authToken 발급받은 auth token
     */
    public static void setAuthToken(@NonNull String authToken) {
        // The token is sent as the "tk" query parameter on every URI built after this call.
        queryParameters.put("tk", authToken);
    }

    /**
     * get sso auth token.<br>
     *
     * @return auth token or null
     */
    public static String getAuthToken() {
        return queryParameters.get("tk");
    }

    /**
     * set user parameter.<br>
     *
     * @param ixmeRioUser user data, null 이면 이전 사용자 파라미터를 제거
     */
    public static void setUser(@Nullable IxmeRioUser ixmeRioUser) {
        // Clearing removes the fixed user keys and then every custom key of the stored user. If no
        // user was stored, only the fixed keys are removed.
        if (ixmeRioUser == null) {
            queryParameters.remove("userId");
            queryParameters.remove("userName");
            queryParameters.remove("age");
            queryParameters.remove("gender");
            queryParameters.remove("userScore");
            if (IxmeRio.ixmeRioUser != null) {
                for (Map.Entry<String, String> entry : IxmeRio.ixmeRioUser.getCustomParameters().entrySet()) {
                    queryParameters.remove(entry.getKey());
                }
                IxmeRio.ixmeRioUser = null;
            }
        } else {
            // putAll only adds or overwrites, so custom keys from an earlier user that the new
            // user's conversion does not contain stay in the map; call setUser(null) first to drop
            // them.
            IxmeRio.ixmeRioUser = ixmeRioUser;
            queryParameters.putAll(IxmeRio.ixmeRioUser.convertQueryParameters());
        }
    }

    /**
     * reset user parameter previously set. <br>
     */
    public static void resetUser() {
        setUser(null);
    }

    /**
     * ShareUrl 역할을 대신할 scheme string 값 저장
     *
     * @param shareUrl share scheme
     */
    public static void setShareScheme(String shareUrl) {
        // Overwrites any previous "shareUrl" entry; it is sent with every URI built afterwards.
        queryParameters.put("shareUrl", shareUrl);
    }

    /**
     * 추가적으로 사용할 endpoint 주소를 입력합니다.<br>
     *
     * @param endpoint 랜딩 페이지 주소
     */
    public static void setEndpoint(@Nullable String endpoint) {
        // Null is accepted and treated like empty by buildIxmeRioUri, so getEndpoint can return
        // null.
        IxmeRio.endpoint = endpoint;
    }

    /**
     * 추가적으로 사용할 endpoint 주소
     *
     * @return endpoint or empty
     */
    public static String getEndpoint() {
        return endpoint;
    }

    /**
     * ADID 를 쿼리 파라미터에 추가<br>
     *
     * @param adId adId or null
     */
    public static void setAdId(@Nullable String adId) {
        // Null removes the entry so no "adId" parameter is sent; any other value, including empty,
        // is sent as given.
        if (adId == null) {
            queryParameters.remove("adId");
        } else {
            queryParameters.put("adId", adId);
        }
    }

    /**
     * 네비게이션 후 다음 동작에 대해 설정합니다.<br>
     *
     * @param type keep: full 유지, close: push 일 때 뒤로가기(close, and finish), pip: 다음 동작 처리 이전 pip 실행
     */
    public static void setNextActionOnHandleNavigation(ActionType type) {
        actionTypeOnHandleNavigation = type;
    }

    /**
     * 네비게이션 후 다음 동작을 반환합니다.<br>
     *
     * @return keep: full 유지, close: push 일 때 뒤로가기(close, and finish), pip: 다음 동작 처리 이전 pip 실행
     */
    @Nullable
    public static ActionType getNextActionOnHandleNavigation() {
        // Marked nullable, but the field starts as PIP and becomes null only if null is passed to
        // the setter.
        return actionTypeOnHandleNavigation;
    }

    /**
     * 플레이어가 pip 로 생성될 때 비율을 설정합니다.<br>
     *
     * @param ratio pip 비율
     */
    public static void setPIPRatio(@NonNull IxmeRioPIPRatio ratio) {
        pipRatio = ratio;
    }

    /**
     * 플레이어가 pip 로 생성될 때 비율을 반환합니다.<br>
     *
     * @return pip 비율
     */
    public static IxmeRioPIPRatio getPIPRatio() {
        return pipRatio;
    }

    /**
     * 이어폰 연결이 해제되었을 때, 라이브 방송의 재생을 종료할지, 지속할지 결정합니다.<br>
     *
     * @param isKeepPlayVideoOnHeadphoneUnplugged true: 라이브 방송 재생 지속, false: 라이브 방송 재생 종료
     */
    public static void setKeepPlayVideoOnHeadphoneUnplugged(boolean isKeepPlayVideoOnHeadphoneUnplugged) {
        IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged = isKeepPlayVideoOnHeadphoneUnplugged;
    }

    /**
     * 이어폰 연결이 해제되었을 때, 라이브 방송의 재생을 종료할지, 지속할지와 음소거할지 결정합니다.<br>
     *
     * @param isKeepPlayVideoOnHeadphoneUnplugged true: 라이브 방송 재생 지속, false: 라이브 방송 재생 종료
     * @param isMuteVideoOnHeadphoneUnplugged true: 라이브 방송 음소거, false: 라이브 방송 음소거 취소
     */
    public static void setKeepPlayVideoOnHeadphoneUnplugged(boolean isKeepPlayVideoOnHeadphoneUnplugged, boolean isMuteVideoOnHeadphoneUnplugged) {
        // Sets both flags together; the one-argument overload leaves the mute flag unchanged.
        IxmeRio.isKeepPlayVideoOnHeadphoneUnplugged = isKeepPlayVideoOnHeadphoneUnplugged;
        IxmeRio.isMuteVideoOnHeadphoneUnplugged = isMuteVideoOnHeadphoneUnplugged;
    }

    /**
     * 이어폰 연결이 해제되었을 때, 라이브 방송의 재생을 종료할지, 지속할지 여부<br>
     *
     * @return true: 라이브 방송 재생 지속, false: 라이브 방송 재생 종료
     */
    public static boolean isKeepPlayVideoOnHeadphoneUnplugged() {
        return isKeepPlayVideoOnHeadphoneUnplugged;
    }

    /**
     * 이어폰 연결이 해제되었을 때, 라이브 방송의 음소거 여부<br>
     *
     * @return true: 라이브 방송 음소거, false: 라이브 방송 음소거 취소
     */
    public static boolean isMuteVideoOnHeadphoneUnplugged() {
        return isMuteVideoOnHeadphoneUnplugged;
    }

    /**
     * 사운드 포커스 인터페이스를 등록합니다.<br>
     *
     * @param onAudioFocusListener 사운드 포커스 인터페이스 or null
     */
    public static void setSoundFocusHandling(@Nullable OnAudioFocusListener onAudioFocusListener) {
        IxmeRio.onAudioFocusListener = onAudioFocusListener;
    }

    /**
     * 사운드 포커스 인터페이스<br>
     *
     * @return 사운드 포커스 인터페이스
     */
    @Nullable
    public static OnAudioFocusListener getOnAudioFocusListener() {
        return onAudioFocusListener;
    }

    /**
     * 무음 처리 인터페이스를 등록합니다.<br>
     * {@link #mute()} 호출 시 onMute, {@link #unmute()} 호출 시 onUnmute 가 호출됩니다.<br>
     *
     * @param onAudioMuteListener 무음 처리 인터페이스 or null
     */
    public static void setOnAudioMuteListener(@Nullable OnAudioMuteListener onAudioMuteListener) {
        IxmeRio.onAudioMuteListener = onAudioMuteListener;
    }

    /**
     * 무음처리<br>
     */
    public static void mute() {
        // Only forwards to the registered listener and sends nothing to the player, so without a
        // listener the call has no effect.
        if (onAudioMuteListener != null) {
            onAudioMuteListener.onMute();
        }
    }

    /**
     * 무음처리 취소<br>
     */
    public static void unmute() {
        // Mirrors mute: it forwards to onUnmute and does nothing when no listener is set.
        if (onAudioMuteListener != null) {
            onAudioMuteListener.onUnmute();
        }
    }

    /**
     * 무음 처리 인터페이스<br>
     *
     * @return 무음 처리 인터페이스
     */
    @Nullable
    public static OnAudioMuteListener getOnAudioMuteListener() {
        return onAudioMuteListener;
    }

    /**
     * 전화 연결이 종료된 이후 자동으로 라이브 방송 재생을 재개할지 결정합니다.<br>
     *
     * @param isAutoResumeVideoOnCallEnded true: 라이브 재생 재개, false: 재개하지 않음
     */
    public static void setAutoResumeVideoOnCallEnded(boolean isAutoResumeVideoOnCallEnded) {
        IxmeRio.isAutoResumeVideoOnCallEnded = isAutoResumeVideoOnCallEnded;
    }

    /**
     * 전화 연결이 종료된 이후 자동으로 라이브 방송 재생을 재개할지 여부를 반환합니다.<br>
     *
     * @return true: 라이브 재생 재개, false: 재개하지 않음
     */
    public static boolean isAutoResumeVideoOnCallEnded() {
        return isAutoResumeVideoOnCallEnded;
    }

    /**
     * 공유 인터페이스<br>
     *
     * @return 공유 인터페이스
     */
    @Nullable
    public static OnShareListener getOnShareListener() {
        return onShareListener;
    }

    /**
     * 공유 인터페이스<br>
     *
     * @param onShareListener 공유 인터페이스
     */
    public static void setOnShareListener(@Nullable OnShareListener onShareListener) {
        IxmeRio.onShareListener = onShareListener;
    }

    /**
     * custom dialog 가 dismiss 될 때 호출되는 리스너를 등록합니다.<br>
     *
     * @param onCustomDialogDismissListener OnDismissListener 의 구현체
     */
    public static void setOnCustomDialogDismissListener(@Nullable DialogInterface.OnDismissListener onCustomDialogDismissListener) {
        IxmeRio.onCustomDialogDismissListener = onCustomDialogDismissListener;
    }

    /**
     * 공유 인터페이스에 intent 를 전달합니다.<br>
     *
     * @param intent 공유 시 전달할 intent
     */
    public static void showShareDialog(@NonNull Intent intent) {
        // Without a listener the share request is dropped; an error is logged only when init has
        // run, because the log text comes from application resources.
        if (onShareListener == null) {
            if (application != null) {
                String TAG = application.getString(R.string.ixmerio_log_tag);
                Log.e(TAG, application.getString(R.string.ixmerio_null_log, "Not init"));
            }
            return;
        }

        onShareListener.onShare(intent);
    }

    /**
     * 공유 인터페이스 사용시 link 를 전달하기 위해 이 메소드를 사용합니다.<br>
     *
     * @param link 공유 시 전달할 link URL string
     */
    public static void showShareDialog(@NonNull String link) {
        // Same rule as the Intent overload: the link is dropped when no listener is registered.
        if (onShareListener == null) {
            if (application != null) {
                String TAG = application.getString(R.string.ixmerio_log_tag);
                Log.e(TAG, application.getString(R.string.ixmerio_null_log, "Not init"));
            }
            return;
        }

        onShareListener.onShare(link);
    }

    /**
     * 백버튼을 눌렀을 때 PIP 모드로 전환할지, 풀사이즈를 유지할지 결정합니다.<br>
     *
     * @param isEnterPipModeOnBackPressed true: PIP 모드로 전환, false: 전체 화면 유지
     */
    public static void setEnterPipModeOnBackPressed(boolean isEnterPipModeOnBackPressed) {
        IxmeRio.isEnterPipModeOnBackPressed = isEnterPipModeOnBackPressed;
    }

    /**
     * 백버튼을 눌렀을 때 PIP 모드로 전환할지, 풀사이즈를 유지할지 여부를 반환합니다.<br>
     *
     * @return true: PIP 모드로 전환, false: 전체 화면 유지
     */
    public static boolean isEnterPipModeOnBackPressed() {
        return isEnterPipModeOnBackPressed;
    }

    /**
     * set overlay text typeface.<br>
     *
     * @deprecated {@link #setChatViewTypeface(Typeface)} 사용을 권장합니다.
     *
     * @param typeface 원하는 기본 Typeface
     * @param highlightFont typeface 가 null 일 때 사용할 Typeface
     * */
    @Deprecated
    public static void setChatViewTypeface(Typeface typeface, Typeface highlightFont) {
        // highlightFont is used only when typeface is null, and it may itself be null, in which
        // case null is forwarded.
        if (typeface != null) {
            setChatViewTypeface(typeface);
        } else {
            setChatViewTypeface(highlightFont);
        }
    }

    /**
     * set text typeface<br>
     *
     * @param typeface 원하는 기본 Typeface
     */
    public static void setChatViewTypeface(Typeface typeface) {
        IxmeRioCommon.setTextTypeface(typeface);
    }

    /**
     * sdk로딩시 프로그레스 바 색상을 설정합니다.<br>
     *
     * @param progressColor hex string color
     */
    public static void setLoadingProgressColor(String progressColor) {
        // Choosing a colour switches off any animation drawable set earlier.
        IxmeRio.progressColor = progressColor;
        animationImageDrawable = 0;
    }

    /**
     * SDK 로딩 시 로딩화면에 애니메이션 이미지를 설정합니다.
     *
     * @param animationImageDrawable 이미지 리소스
     */
    public static void setLoadingAnimation(@DrawableRes int animationImageDrawable) {
        // Choosing an animation clears the colour, so only the most recent loading style is kept.
        IxmeRio.animationImageDrawable = animationImageDrawable;
        progressColor = "";
    }

    /**
     * 태블릿에서 라이브 방송의 화면 비율 유지 여부를 설정합니다.<br>
     *
     * @param isKeepAspectOnTabletPortrait true: 원본 비율 유지, false: 화면 비율에 따라 압축
     */
    public static void setKeepAspectOnTabletPortrait(boolean isKeepAspectOnTabletPortrait) {
        IxmeRio.isKeepAspectOnTabletPortrait = isKeepAspectOnTabletPortrait;
    }

    /**
     * 태블릿에서 라이브 방송의 화면 비율 유지 여부를 반환합니다.<br>
     *
     * @return true: 원본 비율 유지, false: 화면 비율에 따라 압축
     */
    public static boolean isKeepAspectOnTabletPortrait() {
        return isKeepAspectOnTabletPortrait;
    }

    /**
     * 앱의 모든 액티비티가 종료될 때 라이브 방송 종료 여부를 설정합니다.<br>
     *
     * @param isAutoClosed true: 앱과 함께 라이브 방송 종료, false: 라이브 방송 유지
     */
    public static void setAutoCloseWhenAppDestroyed(boolean isAutoClosed) {
        IxmeRio.isAutoClosed = isAutoClosed;
    }

    /**
     * 앱의 모든 액티비티가 종료될 때 라이브 방송 종료 여부를 반환합니다.<br>
     *
     * @return true: 앱과 함께 라이브 방송 종료, false: 라이브 방송 유지
     */
    public static boolean isAutoCloseWhenAppDestroyed() {
        return isAutoClosed;
    }

    /**
     * play 함수 호출 시 무음/유음을 설정합니다.<br>
     *
     * @param isMuteStart true: 무음, false: 유음
     */
    public static void setMuteWhenPlayStart(boolean isMuteStart) {
        IxmeRio.isMuteStart = isMuteStart;
    }

    /**
     * play 함수 호출 시 무음/유음 여부를 반환합니다.<br>
     *
     * @return true: 무음, false: 유음
     */
    public static boolean isMuteWhenPlayStart() {
        return isMuteStart;
    }

    /**
     * 다른 앱의 오디오와 함께 재생할지 설정합니다.<br>
     *
     * @param isMixAudio true: 다른 오디오와 믹스, false: 믹스하지 않음
     */
    public static void setMixWithOthers(boolean isMixAudio) {
        IxmeRio.isMixAudio = isMixAudio;
    }

    /**
     * 믹스 설정 여부 반환합니다.<br>
     *
     * @return true: 다른 오디오와 믹스, false: 믹스하지 않음
     */
    public static boolean isMixAudio() {
        return isMixAudio;
    }

    /**
     * 라이브 방송 실행시 스크린 캡처 허용 여부를 설정합니다.<br>
     *
     * @param isPlayerScreenCaptureEnabled 스크린 캡처 허용 여부
     */
    public static void setPlayerScreenCaptureEnabled(boolean isPlayerScreenCaptureEnabled) {
        IxmeRio.isPlayerScreenCaptureEnabled = isPlayerScreenCaptureEnabled;
    }

    /**
     * 라이브 방송 실행시 스크린 캡처 허용 여부를 반환합니다.<br>
     *
     * @return 스크린 캡처 허용 여부
     */
    public static boolean isPlayerScreenCaptureEnabled() {
        return isPlayerScreenCaptureEnabled;
    }

    /**
     * 라이브 방송 실행시 Activity StatusBar color 를 Transparent 로 설정할지 여부
     *
     * @param isStatusBarTransparent true: Transparent 우선 적용, false: 방송앱의 theme 을 따라감
     */
    public static void setStatusBarTransparent(boolean isStatusBarTransparent) {
        IxmeRio.isStatusBarTransparent = isStatusBarTransparent;
    }

    /**
     * 라이브 방송 실행시 Activity StatusBar color 를 Transparent 로 설정할지 여부
     *
     * @return true: Transparent 우선 적용, false: 방송앱의 theme 을 따라감
     */
    public static boolean isStatusBarTransparent() {
        return isStatusBarTransparent;
    }

    /**
     * 라이브 방송 실행시 picture in picture mode 여부
     *
     * @param isEnabledPictureInPictureMode true: pip 활성, false: 비활성
     */
    public static void setEnabledPictureInPictureMode(boolean isEnabledPictureInPictureMode) {
        IxmeRio.isEnabledPictureInPictureMode = isEnabledPictureInPictureMode;
    }

    /**
     * 라이브 방송 실행시 picture in picture mode 여부
     *
     * @return true: pip 활성, false: 비활성
     */
    public static boolean isEnabledPictureInPictureMode() {
        return isEnabledPictureInPictureMode;
    }

    /**
     * IxmeRio 랜딩 페이지에 쿼리 파라미터로 app 버전을 전달합니다.<br>
     *
     * @param appVersion app 버전 string
     */
    public static void setAppVersion(String appVersion) {
        queryParameters.put(APP_VERSION, appVersion);
    }

    /**
     * 앱의 버전 정보를 반환합니다.<br>
     *
     * @return 설정된 appVersion
     */
    public static String getAppVersion() {
        return queryParameters.get(APP_VERSION);
    }

    /**
     * IxmeRioPreview transition animation을 설정하는 함수입니다.<br>
     * Android 10 이상에서만 지원합니다.<br>
     *
     * @param activity play()함수를 호출할 activity context
     * @param preview transition animation에 들어갈 preview 객체
     */
    public static void setPreviewTransitionAnimation(@NonNull Activity activity, @Nullable IxmeRioPreview preview) {
        // The transition is skipped below Android 10, when no preview is given, and when the
        // preview view is wider than tall. For example, a 320x180 view returns here, while a
        // square or portrait view continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        if (preview == null) return;
        if (preview.getTransitionView().getWidth() > preview.getTransitionView().getHeight()) return;
        // The options are only stored; the next startVideoViewActivity uses them once and then
        // clears them.
        IxmeRio.activityOptionsCompatForPreviewTransitionAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, preview.getTransitionView(), preview.getTransitionView().getTransitionName());
        // A bitmap failure is only printed; the transition options stay set, so the activity still
        // opens with the transition.
        try {
            IxmeRio.transitionBitmap = preview.getCurrentBitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 라이브 방송에 명령 메시지를 보낼 때 호출하는 함수입니다.<br>
     *
     * @param command 명령
     * @param message 명령과 함께 전달할 payload
     */
    public static void sendCommandMessage(String command, String message) {
        // Without an application no broadcast can be sent, so the message is dropped.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        // Posting makes the broadcast go out from the main looper whatever thread the caller is
        // on, and the call itself returns at once.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {

            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_SEND_COMMAND_MESSAGE");
            intent.setPackage(application.getPackageName());
            // Receivers read the extras "command" and "payload"; message may be null and is then
            // put as a null extra.
            intent.putExtra("command", command);
            intent.putExtra("payload", message);

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * 로컬 랜딩 웹뷰 사용 여부를 설정합니다.<br>
     *
     * @param isUsing 로컬 랜딩 웹뷰 사용 여부
     */
    public static void setUsingLocalLanding(boolean isUsing) {
        useLocalLanding = isUsing;
    }

    /**
     * IxmeRio UI 내에서 나가는 문구를 커스텀 할 수 있습니다.<br>
     *
     * @deprecated
     *
     * @param type 문자를 수정하려고 하는 알림의 타입
     * @param message 문구
     */
    @Deprecated
    public static void setUiMessage(@NonNull UiMessageType type, @NonNull String message) {
        // Only NOT_SUPPORT_PIP is stored; other types are ignored.
        if (type == UiMessageType.NOT_SUPPORT_PIP) {
            notSupportPipMessage = message;
        }
    }

    /**
     * IxmeRio UI 내에서 나가는 문구를 리소스로 커스텀 할 수 있습니다.<br>
     *
     * @deprecated
     *
     * @param type {@link UiMessageType}
     * @param message 리소스
     */
    @Deprecated
    public static void setUiMessage(@NonNull UiMessageType type, @StringRes int message) {
        // The resource id is resolved immediately through the application, so this overload needs
        // init while the String overload does not.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        if (type == UiMessageType.NOT_SUPPORT_PIP) {
            notSupportPipMessage = application.getString(message);
        }
    }


    /**
     * 커스텀한 IxmeRio UI 문구를 반환합니다.<br>
     *
     * @deprecated
     *
     * @param type 문자를 수정하려고 하는 알림의 타입
     * @return 등록된 ui message or null
     */
    @Deprecated
    @Nullable
    public static String getUiMessage(@NonNull UiMessageType type) {
        // Returns null for any type other than NOT_SUPPORT_PIP, and also when no message has been
        // set.
        if (type == UiMessageType.NOT_SUPPORT_PIP) {
            return notSupportPipMessage;
        }

        return null;
    }

    /**
     * 라이브 방송 재생을 종료할 때 호출하는 함수입니다.<br>
     */
    public static void close() {
        // Closing is only requested by broadcast; nothing is done to the player here directly, and
        // this method does not change status.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {

            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CLOSE");
            intent.setPackage(application.getPackageName());

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * 라이브 방송 재생 중 DialogFragment 를 노출합니다.<br>
     *
     * @param dialogFragment custom DialogFragment 객체
     */
    public static void showDialogFragment(DialogFragment dialogFragment) {
        // Nothing happens unless both the player's fragment manager and a dialog are present.
        // Executing pending transactions at once creates the fragment's Dialog, so getDialog is
        // non-null when the dismiss listener is attached.
        if (playerFragmentManager != null && dialogFragment != null) {
            customerDialogFragment = dialogFragment;
            customerDialogFragment.show(playerFragmentManager, "IxmeRio");
            playerFragmentManager.executePendingTransactions();
            // The listener is attached only if the fragment actually produced a dialog; otherwise
            // onCustomDialogDismissListener is never called for this fragment.
            if (dialogFragment.getDialog() != null) {
                dialogFragment.getDialog().setOnDismissListener(onCustomDialogDismissListener);
            }
        }
    }

    /**
     * 라이브 방송 재생 중 넣어진 DialogFragment 를 다시 표시합니다.<br>
     */
    public static void showDialogFragment() {
        // Shows the existing dialog again without a new fragment transaction; exceptions are only
        // logged.
        if (customerDialogFragment != null) {
            try {
                Dialog dialog = customerDialogFragment.getDialog();
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }
    }

    /**
     * 라이브 방송 재생 중 넣어진 DialogFragment 를 숨김합니다.<br>
     */
    public static void hideDialogFragment() {
        if (customerDialogFragment != null) {
            try {
                Dialog dialog = customerDialogFragment.getDialog();
                if (dialog != null) {
                    // Hiding keeps the dialog and fragment alive so that showDialogFragment() can
                    // bring them back.
                    dialog.hide();
                }
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }
    }

    /**
     * 라이브 방송 재생 중 DialogFragment 가 존재할 시 close 합니다.<br>
     */
    public static void closeDialogFragment() {
        if (customerDialogFragment != null) {
            try {
                // Allowing state loss lets the dismiss go through after the host has saved its
                // state. If it throws, the field keeps its reference.
                customerDialogFragment.dismissAllowingStateLoss();
                customerDialogFragment = null;
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }
    }

    /**
     * sdk version 정보를 반환합니다.<br>
     *
     * @return sdk version
     */
    public static String getVersion() {
        // Fixed SDK version string that buildIxmeRioUri appends as the "version" parameter.
        return "1.4.3";
    }

    /**
     * 외부 처리가 필요할 때 handler 설정
     *
     * @param handler IxmeRioHandler
     */
    public static void setHandler(@NonNull IxmeRioHandler handler) {
        // Replaces any earlier handler; all forwarding methods below log ERROR_HANDLER_WAS_NOT_SET
        // and return while it is null.
        IxmeRio.handler = handler;
    }

    /**
     * 랜딩 페이지에서 처리하지 못하는 url에 대해 외부 처리가 필요할 때 사용합니다.<br>
     *
     * @deprecated {@link #navigation(Context, String)} 사용을 권장합니다.
     *
     * @param url 외부 처리가 필요한 이벤트의 link
     */
    @Deprecated
    public static void navigation(@NonNull String url) {
        if (handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // The deprecated single-argument callback gets no context and is not echoed to the log
        // viewer.
        handler.handleNavigation(url);
    }

    /**
     * 랜딩 페이지에서 처리하지 못하는 url에 대해 외부 처리가 필요할 때 사용합니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param url 외부 처리가 필요한 이벤트의 link
     */
    public static void navigation(Context context, @NonNull String url) {
        if (handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // The log viewer entry is written only after the handler returns, so a throwing handler
        // leaves no CALLBACK entry.
        handler.handleNavigation(context, url);

        String logText = "handleNavigation >> url=" + url;
        log(IxmeRioLogType.CALLBACK, logText);
    }

    /**
     * 라이브 방송 내에서 쿠폰 다운로드 버튼을 눌렀을 때 사용합니다.<br>
     *
     * @param context callback handling 할 때 사용할 context
     * @param couponId 쿠폰 id
     * @param callback 쿠폰 다운로드 완료/실패시 callback
     */
    public static void downloadCoupon(@NonNull Context context, @NonNull String couponId, IxmeRioHandlerCallback callback) {
        if (handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // Both overloads are always called in this order, so a handler implementing both receives
        // the request twice.
        handler.handleDownloadCoupon(couponId, callback);
        handler.handleDownloadCoupon(context, couponId, callback);

        String logText = "handleDownloadCoupon >> couponId=" + couponId;
        log(IxmeRioLogType.CALLBACK, logText);
    }

    /**
     * 라이브 방송 내에서 커스텀 액션 클릭시 사용합니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param id 커스텀 액션 버튼 id
     * @param type 커스텀 액션 버튼 type
     * @param payload 커스텀 액션 정보
     * @param callback callback success || error
     */
    public static void customAction(
        Context context,
        @NonNull String id,
        @NonNull String type,
        @NonNull String payload,
        IxmeRioHandlerCallback callback
    ) {
        if (handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // The callback is handed to the handler unchanged; this class never completes it itself.
        handler.handleCustomAction(context, id, type, payload, callback);

        String logText = "handleCustomAction >> id=" + id + ", type=" + type + ", payload=" + payload;
        log(IxmeRioLogType.CALLBACK, logText);
    }

    /**
     * 플레이어 상태 정보가 변경됐을 때 사용합니다.<br>
     *
     * @param isPipMode true: pip, false: full
     * @param lifecycle CREATED: 플레이어가 생성된 상태, CLOSING: 종료 중인 상태, DESTROYED: 플레이어가 종료된 상태
     */
    public static void changedPlayerStatus(@NonNull boolean isPipMode, @NonNull PlayerLifecycle lifecycle) {
        // The LiveData update sits behind the handler check, so observers of
        // getPlayerStatusLiveData see no change while no handler is set.
        if (handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        playerStatusLiveData.setValue(new IxmeRioPlayerStatus(isPipMode, lifecycle));

        // The enum overload and the text overload are both called; the text is the lifecycle's
        // getText value, for example "CLOSING".
        handler.onChangedPlayerStatus(isPipMode, lifecycle);
        handler.onChangedPlayerStatus(isPipMode, lifecycle.getText());

        String logText = "onChangedPlayerStatus >> isPipMode=" + isPipMode + ", playerLifecycle=" + lifecycle.getText();
        log(IxmeRioLogType.CALLBACK, logText);
    }

    /**
     * 라이브 플레이어에서 error 발생시 사용합니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param code error code
     * @param log error message
     */
    public static void onError(@NonNull Context context, @NonNull String code, @NonNull String log) {
        if (handler == null) {
            Log.d(TAG, ERROR_HANDLER_WAS_NOT_SET);
            return;
        }

        // Both error and onError receive the same arguments, in this order.
        handler.error(context, code, log);
        handler.onError(context, code, log);

        String logText = "onError >> code=" + code + ", message=" + log;
        log(IxmeRioLogType.CALLBACK, logText);
    }

    /**
     * 현재 SDK 의 진행 상태를 반환합니다.<br>
     *
     * @return Status
     */
    public static Status getStatus() {
        return status;
    }

    /**
     * SDK 의 현재 상태를 설정합니다.<br>
     *
     * @param status {@link Status}
     */
    public static void setStatus(@NonNull Status status) {
        // Only stores the value; no broadcast or LiveData update follows.
        IxmeRio.status = status;
    }

    /**
     * 현재 SDK 의 상태를 관찰할 때 사용합니다.<br>
     *
     * @return LiveData
     */
    public static LiveData<IxmeRioPlayerStatus> getPlayerStatusLiveData() {
        return playerStatusLiveData;
    }

    /**
     * 라이브 방송 재생을 시작할 때 호출하는 함수입니다.<br>
     * 저장된 campaignKey 를 제거한 뒤 재생합니다.<br>
     *
     * @deprecated {@link #play(String)} 사용을 권장합니다.
     */
    @Deprecated
    public static void play() {
        // Removing "ck" first means the URI is built with no campaign key, even if one was stored
        // earlier.
        queryParameters.remove("ck");
        startVideoViewActivity(false);
    }

    /**
     * 라이브 방송 재생을 시작할 때 호출하는 함수입니다.<br>
     *
     * @param campaignKey 플레이어에서 사용될 campaignKey
     */
    public static void play(@NonNull String campaignKey) {
        queryParameters.put("ck", campaignKey);
        // Uses the application as the start context, which videoViewIntent's
        // FLAG_ACTIVITY_NEW_TASK permits.
        startVideoViewActivity(false);
    }

    /**
     * 라이브 방송 재생을 시작할 때 호출하는 함수입니다.<br>
     *
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param referrer 레퍼러를 설정합니다.
     */
    public static void play(@NonNull String campaignKey, @Nullable String referrer) {
        // The referrer is one-shot: buildIxmeRioUri removes it right after it is put into this
        // play's URI.
        if (referrer != null) {
            queryParameters.put("referrer", referrer);
        }
        play(campaignKey);
    }

    /**
     * 라이브 방송 재생을 시작할 때 호출하는 함수입니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param campaignKey 플레이어에서 사용될 campaignKey
     */
    public static void play(@NonNull Context context, @NonNull String campaignKey) {
        queryParameters.put("ck", campaignKey);
        // Same as play(String), except the given context is used to start the activity.
        startVideoViewActivity(context, false);
    }

    /**
     * 라이브 방송 재생을 시작할 때 호출하는 함수입니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param referrer 레퍼러를 설정합니다.
     */
    public static void play(@NonNull Context context, @NonNull String campaignKey, @Nullable String referrer) {
        if (referrer != null) {
            queryParameters.put("referrer", referrer);
        }
        play(context, campaignKey);
    }

    /**
     * 같은 캠페인이 PIP 로 재생 중이고 previousUserClosed 가 true 이면 플레이어에 사용자 변경을 알리고,<br>
     * 아니면 라이브 방송 재생을 시작합니다.<br>
     *
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param previousUserClosed 사용자 변경을 알릴지 여부
     */
    public static void play(@NonNull String campaignKey, boolean previousUserClosed) {
        // Decides between restarting playback and telling a running PIP player that the user
        // changed.
        if (IxmeRio.application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        boolean isSameCampaignKey = false;
        // The key is compared before anything is stored; a missing "ck" counts as a different
        // campaign.
        String oldCampaignKey = queryParameters.get("ck");

        if (oldCampaignKey != null) {
            isSameCampaignKey = TextUtils.equals(oldCampaignKey, campaignKey);
        }

        // Every one of these must hold to take the user change branch: campaign join succeeded,
        // VideoViewActivity is on top of a task, the key matches, previousUserClosed is true, and
        // status is PIP. For example, with "abc" stored and playing in PIP, a call with "abc" and
        // true broadcasts ACTION_CHANGE_USER, while "xyz" or false starts a normal play.
        if (!isSuccessCampaignJoin() || !isRunningPlayer(IxmeRio.application) || !isSameCampaignKey || !previousUserClosed || getStatus() != Status.PIP) {
            play(campaignKey);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {

                Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CHANGE_USER");
                intent.setPackage(IxmeRio.application.getPackageName());
                // The URI is built when the runnable runs on the main thread, so parameters
                // changed before then, such as a new user, are included, and one-shot entries are
                // used up here.
                intent.putExtra("url", buildIxmeRioUri().toString());
                // False tells the receiver this URL is for the full player and not a preview.
                intent.putExtra("isPreviewPip", false);

                LocalBroadcastManager.getInstance(IxmeRio.application).sendBroadcast(intent);
            });
        }
    }

    /**
     * {@link #play(String, boolean)} 에 referrer 를 함께 설정합니다.<br>
     *
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param previousUserClosed 사용자 변경을 알릴지 여부
     * @param referrer 레퍼러를 설정합니다.
     */
    public static void play(@NonNull String campaignKey, boolean previousUserClosed, @Nullable String referrer) {
        if (referrer != null) {
            queryParameters.put("referrer", referrer);
        }
        play(campaignKey, previousUserClosed);
    }

    /**
     * 같은 캠페인이 PIP 로 재생 중이고 previousUserClosed 가 true 이면 플레이어에 사용자 변경을 알리고,<br>
     * 아니면 라이브 방송 재생을 시작합니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param previousUserClosed 사용자 변경을 알릴지 여부
     */
    public static void play(@NonNull Context context, @NonNull String campaignKey, boolean previousUserClosed) {
        // Same decision as play(String, boolean); only the fallback play uses the given context.
        if (IxmeRio.application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        boolean isSameCampaignKey = false;
        String oldCampaignKey = queryParameters.get("ck");

        if (oldCampaignKey != null) {
            isSameCampaignKey = TextUtils.equals(oldCampaignKey, campaignKey);
        }

        // The fallback stores the key and starts VideoViewActivity from the given context.
        if (!isSuccessCampaignJoin() || !isRunningPlayer(IxmeRio.application) || !isSameCampaignKey || !previousUserClosed || getStatus() != Status.PIP) {
            play(context, campaignKey);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {

                Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_CHANGE_USER");
                intent.setPackage(IxmeRio.application.getPackageName());
                intent.putExtra("url", buildIxmeRioUri().toString());
                intent.putExtra("isPreviewPip", false);

                LocalBroadcastManager.getInstance(IxmeRio.application).sendBroadcast(intent);
            });
        }
    }

    /**
     * {@link #play(Context, String, boolean)} 에 referrer 를 함께 설정합니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param previousUserClosed 사용자 변경을 알릴지 여부
     * @param referrer 레퍼러를 설정합니다.
     */
    public static void play(@NonNull Context context, @NonNull String campaignKey, boolean previousUserClosed, @Nullable String referrer) {
        // The referrer is stored before the decision, so it reaches whichever URI is built next,
        // in either branch.
        if (referrer != null) {
            queryParameters.put("referrer", referrer);
        }
        play(context, campaignKey, previousUserClosed);
    }

    /**
     * 라이브 방송 재생을 시작할 때 사용할 수 있는 동영상 뷰 activity intent 를 반환.<br>
     *
     * @param context 이벤트 작동 context
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @return 재생을 시작할 때 사용할 수 있는 Intent
     */
    public static Intent intentPlay(Context context, @NonNull String campaignKey) {
        // The URI is built now, so one-shot parameters are used up when the intent is created, not
        // when it is launched. Unlike startVideoViewActivity, this does not unbind a preview
        // service or pass the transition bundle.
        queryParameters.put("ck", campaignKey);
        return videoViewIntent(context, false);
    }

    /**
     * referrer 를 함께 설정하여 재생용 Intent 를 반환합니다.<br>
     *
     * @param context 이벤트 작동 context
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param referrer 레퍼러를 설정합니다.
     * @return 재생을 시작할 때 사용할 수 있는 Intent
     */
    public static Intent intentPlay(Context context, @NonNull String campaignKey, @Nullable String referrer) {
        if (referrer != null) {
            queryParameters.put("referrer", referrer);
        }
        return intentPlay(context, campaignKey);
    }

    /**
     * 유입 경로를 기록할 경우 이 메소드를 사용합니다.<br>
     * {@link #play(String)} 까지 호출해야 적용됩니다.<br>
     *
     * @param from IxmeRioAnalytics.From 값을 설정한 이후 {@link #play(String)} 호출
     */
    public static void setFromForAnalytics(@NonNull IxmeRioAnalytics.From from) {
        // Stored as the lowercase enum name, for example SDK_PREVIEW becomes "sdk_preview", and
        // removed again after the next URI build.
        queryParameters.put("_from", from.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Query parameter 를 추가합니다.<br>
     *
     * @param key query parameter key string
     * @param value query parameter value string
     */
    public static void addParameter(String key, String value) {
        // Any key can be written, including ones the SDK manages such as "ck" or "ak", and an
        // existing value is overwritten.
        queryParameters.put(key, value);
    }

    /**
     * Query parameter 를 삭제합니다.<br>
     *
     * @param key query parameter key string to remove
     */
    public static void removeParameter(String key) {
        queryParameters.remove(key);
    }

    /**
     * Query parameter 를 초기화합니다.<br>
     */
    public static void clearParameters() {
        // Also removes the keys, user data and app version; the next build puts back "ak" only
        // when IxmeRioCommon still holds a key, and takes the app version from the package.
        queryParameters.clear();
    }

    /**
     * 설정된 옵션값들을 초기화합니다.<br>
     */
    public static void resetOptions() {
        // Resets playback and UI options only; queryParameters, listeners, handler, screen
        // capture, status bar and PIP mode flags are left as they are.
        actionTypeOnHandleNavigation = ActionType.PIP;
        pipRatio = IxmeRioPIPRatio.RATIO_9X16;
        isKeepPlayVideoOnHeadphoneUnplugged = false;
        isMuteVideoOnHeadphoneUnplugged = false;
        isAutoResumeVideoOnCallEnded = true;

        isEnterPipModeOnBackPressed = false;
        isKeepAspectOnTabletPortrait = true;
        isAutoClosed = true;
        isMuteStart = false;
        isMixAudio = false;
        IxmeRioCommon.dispose();

        // Both loading styles are cleared, so the loading screen falls back to having no custom
        // colour or animation.
        progressColor = "";
        animationImageDrawable = 0;
    }

    /**
     * PIP 모드에서 full 사이즈로 전환하려고 할 때 호출하는 함수입니다.<br>
     *
     * @deprecated
     */
    @Deprecated
    public static void fullSize() {
        // Only acts in PIP mode, where restarting VideoViewActivity with the single-top flags
        // reuses the running player.
        if (getStatus() == Status.PIP) {
            startVideoViewActivity(false);
        }
    }

    public static Intent videoViewIntent(Context context, boolean isPreviewPip) {
        // Callers may pass the application context; starting an activity from a non-activity
        // context requires FLAG_ACTIVITY_NEW_TASK, which both branches set.
        Intent intent = new Intent(context, VideoViewActivity.class);

        // CLEAR_TOP with SINGLE_TOP delivers to an existing player instead of stacking a new one;
        // NEW_DOCUMENT is added only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // The system animation is suppressed only when no scene transition is waiting to be
        // applied.
        if (activityOptionsCompatForPreviewTransitionAnimation == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // Building the URI here uses up the one-shot "_from" and "referrer" entries.
        intent.putExtra("url", buildIxmeRioUri().toString());
        intent.putExtra("isPreviewPip", isPreviewPip);

        return intent;
    }

    public static void startVideoViewActivity(boolean isPreviewPip) {
        startVideoViewActivity(IxmeRio.application, isPreviewPip);
    }

    public static void startVideoViewActivity(Context context, boolean isPreviewPip) {
        // Even when a context is passed, the application is needed to unbind the preview service,
        // so nothing starts before init.
        if (IxmeRio.application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        // The preview service is unbound before the full player opens. An unbind failure is only
        // logged, and the field is cleared anyway so initPreview builds a fresh connection next
        // time.
        if (previewServiceConnection != null) {
            try {
                IxmeRio.application.unbindService(previewServiceConnection);
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
            previewServiceConnection = null;
        }

        // Transition options are used once: after being passed as a bundle they are cleared, so
        // the next start uses FLAG_ACTIVITY_NO_ANIMATION again.
        if (activityOptionsCompatForPreviewTransitionAnimation == null) {
            context.startActivity(videoViewIntent(context, isPreviewPip));
        } else {
            context.startActivity(videoViewIntent(context, isPreviewPip), activityOptionsCompatForPreviewTransitionAnimation.toBundle());
            activityOptionsCompatForPreviewTransitionAnimation = null;
        }
    }

    public static boolean isRunningPlayer(Context context) {
        // A null context, such as an application before init, counts as no player running.
        if (context == null) return false;
        return isRunningActivity(context, VideoViewActivity.class.getName());
    }

    /**
     * Only the top activity of each of the app's own tasks is compared by class name; below API 23
     * this always returns false, and any exception also yields false.
     */
    public static boolean isRunningActivity(Context context, String activityName) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                for (ActivityManager.AppTask appTask : appTasks) {
                    if (appTask.getTaskInfo() == null) continue;
                    if ((appTask.getTaskInfo().topActivity != null) && TextUtils.equals(appTask.getTaskInfo().topActivity.getClassName(), activityName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Counts activities across the app's tasks, skipping a task that holds only VideoViewActivity.
     * For example, a task with 2 activities plus a player-only task gives 2, so true, while the
     * player-only task alone gives 0, so false.
     */
    public static boolean isAlive(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        int activityCount = 0;

        try {
            // Below API 23 the count stays 0 and the result is false, so onActivityDestroyed then
            // always posts a close when auto close is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                for (ActivityManager.AppTask appTask : appTasks) {
                    if (appTask.getTaskInfo() == null) continue;
                    // 플레이어만 남아 있는 task 는 세지 않는다.
                    if ((appTask.getTaskInfo().numActivities == 1) &&
                        (appTask.getTaskInfo().topActivity != null) &&
                        TextUtils.equals(appTask.getTaskInfo().topActivity.getClassName(), VideoViewActivity.class.getName())) {
                        continue;
                    }

                    // Tasks where the player is on top of other activities still count, including
                    // the player itself.
                    activityCount += appTask.getTaskInfo().numActivities;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return activityCount > 0;
    }

    /**
     * 라이브 플레이어 팝업(미니팝업) 노출후 클릭시 라이브 시청을 시작할 때 호출하는 함수입니다.<br>
     *
     * @deprecated {@link #showPreviewPopup(IxmeRioPreviewData)} 를 사용해주시기 바랍니다.
     *
     * @param campaignKey 플레이어에서 사용될 campaignKey
     */
    @Deprecated
    public static void showPreview(String campaignKey) {
        // Returns without feedback when init has not run, when the player is already running, or
        // when overlay permission is missing on API 23 and above.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        //플레이어가 파이프 모드일 경우 또는 풀사이즈인 경우
        if (isRunningPlayer(application)) return;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(IxmeRio.application)) {
            return;
        }

        // A null or empty key keeps the previously stored "ck", but the service intent below still
        // carries the raw argument.
        if (campaignKey != null && !campaignKey.isEmpty()) {
            queryParameters.put("ck", campaignKey);
        }

        // Registering here provides the permission launcher for later activities. initPreview
        // creates the connection only if none exists, so the null check before binding normally
        // passes.
        registerActivityListener();
        initPreview();
        Intent intent = new Intent(IxmeRio.application, IxmeRioPreviewService.class);
        intent.putExtra("ck", campaignKey);

        if (application != null && previewServiceConnection != null) {
            // BIND_AUTO_CREATE creates the service if needed; the connection then starts it with a
            // freshly built URI in onServiceConnected.
            application.bindService(intent, previewServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static int increaseOverlayPermissionRequestCount() {
        // Pre-increment, so the first request returns 1.
        return ++overlayPermissionRequestCount;
    }

    public static void resetOverlayPermissionRequestCount() {
        overlayPermissionRequestCount = 0;
    }

    /**
     * 라이브 플레이어 팝업(미니팝업) 노출에 필요한 권한 체크 함수 입니다.<br>
     * Android 6.0 이상인 경우에 권한 체크를 수행합니다.<br>
     *
     * @deprecated {@link #showPreviewPopup(IxmeRioPreviewData)} }를 사용해주시기 바랍니다.
     *
     * @param activity 권한 요청 다이얼로그를 띄울 activity
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param maxRequestCount 최대 권한 요청 횟수 설정
     * @param alertMessage 재요청 설명 문구
     * @return 권한 요청 횟수, 권한이 있으면 0, 초기화되지 않았으면 -1
     */
    @Deprecated
    public static int showPreview(Activity activity, @NonNull String campaignKey, int maxRequestCount, @Nullable String alertMessage) {
        // Returns -1 when init has not run, 0 when permission is already granted and the preview
        // was shown, and otherwise the request count.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return -1;
        }

        // The key is stored before the permission check, so a later grant handled in
        // onActivityCreated shows this campaign.
        queryParameters.put("ck", campaignKey);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            // Android 6.0 이상에서는 Overlay 권한을 확인해야 하기 때문에, 재 요청 횟수를 구한다.
            int requestCount = increaseOverlayPermissionRequestCount();
            // With maxRequestCount 2, the first two denied calls show the dialog and return 1 and
            // 2; the third returns 3 with no dialog. The counter keeps growing until permission is
            // granted.
            if (maxRequestCount < requestCount) {
                return requestCount;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String message = activity.getString(R.string.ixmerio_alert_preview_permission);
            // A null or empty custom message falls back to the built-in permission text.
            builder.setMessage(alertMessage == null || alertMessage.isEmpty() ? message : alertMessage);
            builder.setPositiveButton(activity.getString(R.string.ixmerio_alert_yes), (dialog, which) -> {
                String action;
                // Up to Android 10 the overlay permission screen is opened; on newer versions the
                // app details settings screen is opened.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
                } else {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                }

                // Tapping yes does nothing if no AppCompatActivity has registered a launcher yet;
                // this overload does not call registerActivityListener itself.
                if (overlayPermissionRequestResult != null) {
                    // The "package:" URI points the settings screen at this app's own entry.
                    Intent intent = new Intent(action, Uri.parse("package:" + application.getPackageName()));
                    overlayPermissionRequestResult.launch(intent);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.ixmerio_alert_no), (dialog, which) -> {
            });
            Dialog dialog = builder.create();
            dialog.show();
            return requestCount;
        }

        // Permission is present, so the count starts over and the overlay preview is shown through
        // the binding path.
        resetOverlayPermissionRequestCount();
        showPreview(campaignKey);

        return 0;
    }

    /**
     * 라이브 플레이어 팝업(미니팝업) 노출후 클릭시 라이브 시청을 시작할 때 호출하는 함수입니다.<br>
     *
     * @deprecated {@link #showPreviewPopup(IxmeRioPreviewData)} }를 사용해주시기 바랍니다.
     *
     * @param campaignKey 플레이어에서 사용될 campaignKey
     * @param videoView true 이면 {@link VideoViewActivity} 를 사용합니다.
     */
    @Deprecated
    public static void showPreview(@NonNull String campaignKey, boolean videoView) {
        if (!videoView) {
            showPreview(campaignKey);
        } else {
            // This branch opens the full activity as a preview and needs no overlay permission, so
            // it skips that check.
            if (isRunningPlayer(application)) return;

            queryParameters.put("ck", campaignKey);
            // Passes isPreviewPip true so the activity treats the URL as a preview and not full
            // playback.
            startVideoViewActivity(true);
        }
    }

    /**
     * 라이브 미니 팝업에서 닫기버튼 사용 여부
     *
     * @deprecated 해당 설정은 showPreviewPopup 전용 설정 값입니다. useCloseButton boolean 값 전달을 권장합니다.
     */
    @Deprecated
    public static void useCloseButton(boolean useCloseButton) {
        // Writes the LiveData directly, so it must be called on the main thread.
        isUsedCloseButton.setValue(useCloseButton);
    }

    /**
     * 라이브 팝업 실행합니다.
     *
     * @param data 팝업 데이터
     * */
    public static void showPreviewPopup(@NonNull IxmeRioPreviewData data) {
        // The popup is skipped while VideoViewActivity is on top of any app task.
        if (isRunningPlayer(data.getActivity())) return;

        IxmeRioPreview.showPopup(data);
    }

    /**
     * 라이브 팝업 실행합니다.
     *
     * @param activity        context
     * @param campaignKey     라이브 캠페인 키
     * @param alertMessage    앱 권한 필요 시 권한 알림 메시지
     * @param canTransition   droplet 뷰로 전환 가능 여부
     * @param canVibrated     droplet 뷰 노출 시 진동 여부
     * @param useCloseButton  droplet 뷰의 클로즈 버튼 노출 여부
     * @param position        droplet 의 초기 위치
     * @see IxmeRio#showPreviewPopup(IxmeRioPreviewData)
     */
    public static void showPreviewPopup(
        @NonNull Activity activity,
        @NonNull String campaignKey,
        @NonNull String alertMessage,
        boolean canTransition,
        boolean canVibrated,
        boolean useCloseButton,
        @NonNull IxmeRioPreviewPositionConfig position
    ) {
        if (isRunningPlayer(activity)) return;

        // The three required values go to the constructor; the remaining options are set on the
        // data before showPopup.
        IxmeRioPreviewData data = new IxmeRioPreviewData(activity, campaignKey, alertMessage);

        data.setCanTransition(canTransition);
        data.setCanVibrated(canVibrated);
        data.setUseCloseButton(useCloseButton);
        data.setPosition(position);

        IxmeRioPreview.showPopup(data);
    }

    /**
     * @see IxmeRio#showPreviewPopup
     * 라이브 팝업 실행합니다.
     * <p>
     * canTransition true
     * canVibrated true
     * useCloseButton false
     * position {@link IxmeRioPreviewPositionConfig#BOTTOM_RIGHT}
     * 기본값으로 라이브팝업을 실행합니다.
     *
     * @param activity    context
     * @param campaignKey 라이브 캠페인 키
     * @param alertMessage 앱 권한 필요 시 권한 알림 메시지
     */
    public static void showPreviewPopup(@NonNull Activity activity, @NonNull String campaignKey, @NonNull String alertMessage) {
        // Defaults are transition and vibration on, no close button, and the bottom right start
        // position.
        showPreviewPopup(activity, campaignKey, alertMessage, true, true, false, IxmeRioPreviewPositionConfig.BOTTOM_RIGHT);
    }

    /**
     * <p>진행중인 droplet 뷰 hide</p>
     * */
    public static void hidePreviewPopup() {
        IxmeRioPreview.hidePopup();
    }

    /**
     * resume ixmerio preview
     */
    public static void resumePreview() {
        // Both preview controls only broadcast; with no preview listening the intent has no
        // effect.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.PREVIEW_RESUME");
            intent.setPackage(application.getPackageName());

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * 라이브 플레이어 팝업(미니팝업)이 노출되고 있으면 숨깁니다.<br>
     */
    public static void hidePreview() {
        // Posted to the main looper like the other player commands, so the hide request is sent
        // after the call returns.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.PREVIEW_HIDE");
            intent.setPackage(application.getPackageName());

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * 캠페인 참여에 성공했는지 여부를 반환합니다.<br>
     *
     * @return true: 성공, false: 실패
     */
    public static boolean isSuccessCampaignJoin() {
        return isSuccessCampaignJoin;
    }

    /**
     * 플레이어를 pip 모드로 변경
     */
    public static void startPictureInPicture() {
        // PIP and full size are requested by broadcast; status changes only when something calls
        // setStatus.
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_PIP");
            intent.setPackage(application.getPackageName());

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * 플레이어 pip 모드 해제
     */
    public static void stopPictureInPicture() {
        if (application == null) {
            Log.d(TAG, ERROR_NOT_INITIALIZED);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
            Intent intent = new Intent("cloud.ixmerio.sdk.ACTION_FULL");
            intent.setPackage(application.getPackageName());

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        });
    }

    /**
     * Lazily builds one shared connection; it is reused across binds until an unbind clears the
     * field.
     */
    public static void initPreview() {
        if (previewServiceConnection == null) {
            previewServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    // Assumes the bound service returns a PreviewBinder; a different binder would
                    // fail this cast.
                    IxmeRioPreviewService dropletService = ((IxmeRioPreviewService.PreviewBinder) binder).service();
                    // The URI is built at connection time, so it uses up the one-shot parameters
                    // and includes everything set before the service connected.
                    dropletService.start(buildIxmeRioUri().toString());
                    dropletService.setOnPreviewTouchListener(
                        (context, campaignKey) -> {
                            if (handler != null) {
                                setFromForAnalytics(IxmeRioAnalytics.From.SDK_PREVIEW);
                                handler.handlePreview(context, campaignKey);

                                String logText = "handlePreview >> campaignKey=" + campaignKey;
                                log(IxmeRioLogType.CALLBACK, logText);
                            }
                            return null;
                        },
                        () -> {
                            // The close callback unbinds and clears the connection so the next
                            // showPreview binds with a new one; unbind errors are only logged.
                            if (IxmeRio.application != null && previewServiceConnection != null) {
                                try {
                                    IxmeRio.application.unbindService(previewServiceConnection);
                                } catch (Exception e) {
                                    TimberExtensionKt.error(e);
                                }

                                previewServiceConnection = null;
                            }
                            return null;
                        }
                    );
                }

                // Only logged: the field keeps its connection, and a later unbind or rebind still
                // uses it.
                public void onServiceDisconnected(ComponentName name) {
                    TimberExtensionKt.debug("onServiceDisconnected : " + name.getClassName());
                }
            };
        }
    }

    /**
     * Assembles the landing URI from the chosen endpoint and every entry in queryParameters. Along
     * the way it refreshes "ak", fills in a missing app version and a default "_from", then
     * removes the one-shot keys. For example, with endpoint empty and a map of
     * {"ck":"abc","referrer":"r"}, the URI carries ck, referrer, ak, appVersion, _from=sdk_direct
     * and version, and afterwards the map keeps only ck, ak and appVersion.
     */
    public static Uri buildIxmeRioUri() {
        String endpoint = "https://www.ixmerio.show/v1/sdk.html";

        // Null and empty both fall back to the default endpoint.
        if (getEndpoint() != null && !getEndpoint().isEmpty()) {
            endpoint = getEndpoint();
        }

        String accessKey = IxmeRioCommon.getAccessKey();

        // The common access key wins over any "ak" written directly, whenever it is non-null.
        if (accessKey != null) {
            queryParameters.put("ak", accessKey);
        }
        // app 버전이 설정되지 않았으면 패키지의 versionName 을 사용한다.
        String appVersion = queryParameters.get(APP_VERSION);

        // Once the package's versionName is written it stays in the map, so the package lookup
        // runs only until a version is present; lookup failures are only logged.
        if (appVersion == null || appVersion.isEmpty()) {
            try {
                if (application == null) {
                    Log.d(TAG, ERROR_NOT_INITIALIZED);
                } else {
                    PackageInfo packageInfo = IxmeRio.application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                    queryParameters.put(APP_VERSION, packageInfo.versionName);
                }
            } catch (Exception e) {
                TimberExtensionKt.error(e);
            }
        }

        // A source set earlier through setFromForAnalytics is kept; otherwise the direct SDK
        // source is used.
        if (!queryParameters.containsKey("_from")) {
            setFromForAnalytics(IxmeRioAnalytics.From.SDK_DIRECT);
        }

        Uri.Builder builder = Uri.parse(endpoint).buildUpon();
        // appendQueryParameter encodes each key and value. A key also named "version" in the map
        // would appear twice, since the one below is appended and does not replace it.
        for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
            if (entry.getValue() != null) builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        // Appended after the map entries, so the SDK version is always the last parameter.
        builder.appendQueryParameter("version", getVersion());
        // Removing the one-shot keys after the loop means they appear in exactly one built URI.
        volatilizeParameters();

        return builder.build();
    }

    // 한 번만 전달되는 파라미터를 제거합니다.
    public static void volatilizeParameters() {
        // These are the only keys treated as single use.
        queryParameters.remove("_from");
        queryParameters.remove("referrer");
    }

    public static String makeLandingUrl(String accessKey, String campaignKey) {
        // Writes the given keys into the shared map, so later plays reuse them. In the URI, "ak"
        // is replaced by IxmeRioCommon's key whenever that key is non-null.
        queryParameters.put("ak", accessKey);
        queryParameters.put("ck", campaignKey);
        return buildIxmeRioUri().toString();
    }

    /**
     * IxmeRio URL 을 직접 구성합니다.<br>
     *
     * @param accessKey ak
     * @param campaignKey ck
     * @param referrer 레퍼러를 설정합니다.
     * @return IxmeRio 접속용 URL string
     */
    public static String makeLandingUrl(String accessKey, String campaignKey, @Nullable String referrer) {
        // The referrer is put before the keys; like every other URI build, this one removes it
        // again.
        if (referrer != null) {
            queryParameters.put("referrer", referrer);
        }
        return makeLandingUrl(accessKey, campaignKey);
    }

    /**
     * 저장된 campaign key 로 이벤트를 로깅합니다.<br>
     *
     * @param event  이벤트 이름
     * @param feature 이벤트 기능
     */
    public static void log(@NonNull String event, @NonNull IxmeRioLog.Feature feature) {
        // The three shorter overloads fill the missing campaign key from the stored "ck" and the
        // missing parameters with null.
        log(event, feature, getCampaignKey(), null);
    }

    /**
     * 저장된 campaign key 로 이벤트를 로깅합니다.<br>
     *
     * @param event 이벤트 이름
     * @param feature 이벤트 기능
     * @param parameters 이벤트 데이터 Map(Object = String, Number, Boolean)
     */
    public static void log(@NonNull String event, @NonNull IxmeRioLog.Feature feature, @Nullable Map<String, Object> parameters) {
        log(event, feature, getCampaignKey(), parameters);
    }

    /**
     * 로깅 이벤트를 호출합니다.<br>
     *
     * @param event  이벤트 이름
     * @param feature 이벤트 기능
     * @param campaignKey 라이브 캠페인 키
     */
    public static void log(@NonNull String event, @NonNull IxmeRioLog.Feature feature, @Nullable String campaignKey) {
        log(event, feature, campaignKey, null);
    }

    /**
     * 로깅 이벤트를 handler 에 EVENT_LOG 명령으로 전달합니다.<br>
     *
     * @param event 이벤트 이름
     * @param feature 이벤트 기능
     * @param campaignKey 라이브 캠페인 키
     * @param parameters 이벤트 데이터 Map(Object = String, Number, Boolean)
     */
    public static void log(@NonNull String event, @NonNull IxmeRioLog.Feature feature, @Nullable String campaignKey, @Nullable Map<String, Object> parameters) {
        // Events are dropped without a handler. Otherwise they reach the handler as an "EVENT_LOG"
        // command with the application as context, which is null if init never ran.
        if (handler != null) {
            IxmeRioLog.Data logData = new IxmeRioLog.Data(event, feature.getText(), campaignKey, parameters);
            handler.onReceivedCommand(application, "EVENT_LOG", logData.toJSONObject());
        }
    }

    public static void setLogViewer(@Nullable IxmeRioLogViewer logViewer) {
        IxmeRio.logViewer = logViewer;
    }

    /**
     * Separate from event logging: text goes only to an attached log viewer and is ignored when
     * none is set.
     */
    public static void log(IxmeRioLogType type, String text) {
        if (logViewer == null) return;

        logViewer.addLog(type, text);
    }

    /**
     * PIP is the value play(String, boolean) and fullSize check for.
     */
    @Keep
    public enum Status {
        None,
        PIP,
        Full
    }

    @Keep
    public enum CouponPopupStatus {
        SHOW, HIDE, KEEP
    }

    @Keep
    public enum CouponPopupResultAlertType {
        ALERT, TOAST
    }

    /**
     * @deprecated {@link #setUiMessage(UiMessageType, String)} {@link #setUiMessage(UiMessageType, int)} 에서 사용
     */
    @Deprecated
    @Keep
    public enum UiMessageType {
        /**
         * The int is stored on the constant; setUiMessage compares constants, not this number.
         */
        NOT_SUPPORT_PIP(0);

        public int type;

        UiMessageType(int type) {
            this.type = type;
        }
    }

    /**
     * Each text equals the constant's name and is what the string overload of
     * onChangedPlayerStatus receives.
     */
    @Keep
    public enum PlayerLifecycle {
        /**
         * 플레이어가 생성된 상태
         */
        CREATED("CREATED"),
        /**
         * 플레이어가 종료되고 있는 상태
         */
        CLOSING("CLOSING"),
        /**
         * 플레이어가 종료된 상태
         */
        DESTROYED("DESTROYED");

        public String text;

        PlayerLifecycle(@NonNull String text) {
            this.text = text;
        }

        @NonNull
        public String getText() {
            return text;
        }
    }

    /**
     * 네비게이션 처리 후 동작 지정
     */
    @Keep
    public enum ActionType {
        /**
         * The int values match what getType maps back to constants.
         */
        PIP(0),
        KEEP(1),
        CLOSE(2);

        public int type;

        ActionType(int type) {
            this.type = type;
        }

        /**
         * Unknown values fall back to PIP: getType(1) gives KEEP, getType(2) gives CLOSE, and 0, 7
         * or -1 give PIP.
         */
        public static ActionType getType(int type) {
            switch (type) {
                case 1:
                    return KEEP;
                case 2:
                    return CLOSE;
                default:
                    return PIP;
            }
        }

        public int getValue() {
            return type;
        }
    }
}
