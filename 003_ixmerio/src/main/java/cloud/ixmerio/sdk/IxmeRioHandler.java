/*
 * App-facing hooks that an SDK user implements to handle navigation, coupon downloads, custom
 * actions, sharing, previews, campaign status, errors and player state. Only the context-taking
 * handleDownloadCoupon and handleCustomAction are abstract; every other hook has a default, mostly
 * empty. Older overloads without a context are marked deprecated next to their replacements. Work
 * that finishes later reports back through the IxmeRioHandlerCallback it receives.
 */
package cloud.ixmerio.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

@Keep
public interface IxmeRioHandler {
    /**
     * Both navigation overloads default to doing nothing, and neither one calls the other.
     */
    @Deprecated
    default void handleNavigation(@NonNull String url) {}
    default void handleNavigation(@NonNull Context context,@NonNull String url) {}

    @Deprecated
    default void handleDownloadCoupon(@NonNull String couponCode, @NonNull IxmeRioHandlerCallback callback) {}
    /**
     * Abstract, unlike the deprecated overload above, so every implementer must handle coupon
     * downloads and report the outcome through the callback.
     */
    void handleDownloadCoupon(@NonNull Context context,@NonNull String couponCode, @NonNull IxmeRioHandlerCallback callback);

    @Deprecated
    default void changeCampaignStatus(@NonNull Context context, @NonNull String status) {}

    default void onChangeCampaignStatus(@NonNull Context context, @NonNull String status) {}

    @Deprecated
    default void campaignInfo(@NonNull JSONObject info) {}
    default void onCampaignInfo(@NonNull JSONObject info) {}

    @Deprecated
    default void error(@NonNull Context context, @NonNull String code, @NonNull String message) {}
    default void onError(@NonNull Context context, @NonNull String code, @NonNull String message) {}

    default void handlePreview(@NonNull Context context,@NonNull String url){
        // The default ignores the context and passes the url straight to IxmeRio.play.
        IxmeRio.play(url);
    }

    default void handleShare(Context context, String url) {
        // url must be non-null because isEmpty is called on it directly; an empty url is reported
        // as REQUIRED_SHARE_URL through the current onError, not the deprecated error, and no
        // share sheet opens.
        if (url.isEmpty()) {
            IxmeRioError error = IxmeRioError.REQUIRED_SHARE_URL;
            onError(context,error.getCode(), error.getMessage());
            return;
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT,url);
        share.setType("text/plain");
        context.startActivity(Intent.createChooser(share,null));
    }

    default void onSetUserName(JSONObject info) {}

    /**
     * The second required method; the outcome goes back through the callback's customActionResult.
     */
    void handleCustomAction(@NonNull Context context,@NonNull String url, @NonNull String page, @NonNull String action, @NonNull IxmeRioHandlerCallback callback);

    /**
     * A callback method that is invoked when the player state changes.
     */
    default void onChangedPlayerStatus(@NonNull Boolean isLoadingContent, @NonNull IxmeRio.PlayerLifecycle playerState) {}

    /**
     * A callback method that is invoked when the player state changes.
     */
    @Deprecated
    default void onChangedPlayerStatus(@NonNull Boolean playing, @NonNull String status) {}

    /**
     * Invoked when a command is received from the player.
     *
     * @param context the context.
     * @param command the command string received.
     * @param data additional data associated with the command.
     */
    default void onReceivedCommand(@NonNull Context context, @NonNull String command, @NonNull JSONObject data) {}
}
