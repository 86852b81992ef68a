/*
 * A static pending field ties one check to the permission activity, since that activity only
 * reaches the check through these static callbacks. check() sorts the names into granted, which go
 * straight into the report, and asked, which still need the user; with nothing asked the listener
 * is called at once and no activity starts. Otherwise the check becomes pending until finish(),
 * which clears pending, records the answers, closes the activity and calls the listener. The
 * report and asked list belong to one check and are never reset.
 */
package cloud.ixmerio.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionDeniedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionGrantedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;
import cloud.ixmerio.sdk.permission.listener.multi.IxmeRioPermissionMultiplePermissionsListener;

/**
 * Runtime permission requests: IxmeRioPermission.withContext(context).withPermissions(names)
 * .withListener(listener).check(). Permissions already granted are reported at once; the others
 * are asked for from the transparent IxmeRioPermissionActivity, which hands the user's answers
 * back (onActivityReady, onPermissionsRequested, onActivityDestroyed). Where the system says a
 * rationale should be shown, the listener gets the requests and a token to continue or cancel.
 * One check runs at a time.
 */
public final class IxmeRioPermission {
    private static final int REQUEST_CODE = 42;
    /**
     * Set by check() just before the activity starts and cleared first thing in finish(); while it
     * is set, any other check() returns at once without calling its listener.
     */
    private static IxmeRioPermission pending;

    private final Context context;
    /**
     * Starts empty: a check with no permissions reports an empty report at once, and that report
     * counts as all granted.
     */
    private Collection<String> permissions = new ArrayList<>();
    private IxmeRioPermissionMultiplePermissionsListener listener;
    private final IxmeRioPermissionMultiplePermissionsReport report = new IxmeRioPermissionMultiplePermissionsReport();
    /**
     * The not-yet-granted names in the order given; these are what get requested, rationalised,
     * cancelled or denied on destroy.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * The activity bound in onActivityReady; request() needs it to be set, and finish() closes it
     * and uses it to tell permanent denials.
     */
    private Activity activity;

    private IxmeRioPermission(Context context) {
        this.context = context;
    }

    public static IxmeRioPermission withContext(Context context) {
        return new IxmeRioPermission(context);
    }

    public IxmeRioPermission withPermissions(Collection<String> permissions) {
        // Copied, so later changes to the caller's collection do not change this check.
        this.permissions = new ArrayList<>(permissions);
        return this;
    }

    public IxmeRioPermission withListener(IxmeRioPermissionMultiplePermissionsListener listener) {
        this.listener = listener;
        return this;
    }

    public void check() {
        if (pending != null) return;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                report.addGranted(IxmeRioPermissionGrantedResponse.from(permission));
            } else {
                asked.add(permission);
            }
        }
        if (asked.isEmpty()) {
            if (listener != null) listener.onPermissionsChecked(report);
            return;
        }
        // Set before the activity starts so onActivityReady finds this check.
        pending = this;
        Intent intent = new Intent(context, IxmeRioPermissionActivity.class);
        // A non-activity context can only start an activity in a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void onActivityReady(Activity activity) {
        IxmeRioPermission check = pending;
        // With no check pending the activity has nothing to ask and closes itself.
        if (check == null) {
            activity.finish();
            return;
        }
        check.activity = activity;
        List<IxmeRioPermissionRequest> rationale = new ArrayList<>();
        for (String permission : check.asked) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                rationale.add(new IxmeRioPermissionRequest(permission));
            }
        }
        // Without a listener nobody can show a rationale, so the request goes ahead directly.
        if (rationale.isEmpty() || check.listener == null) {
            check.request();
        } else {
            check.listener.onPermissionRationaleShouldBeShown(rationale, new IxmeRioPermissionToken() {
                @Override
                public void continuePermissionRequest() {
                    check.request();
                }

                @Override
                public void cancelPermissionRequest() {
                    // Cancelling denies every asked permission as not permanent; finish gets empty
                    // lists so none is recorded twice.
                    for (String permission : check.asked) {
                        check.report.addDenied(IxmeRioPermissionDeniedResponse.from(permission, false));
                    }
                    check.finish(new ArrayList<>(), new ArrayList<>());
                }
            });
        }
    }

    static void onPermissionsRequested(Collection<String> granted, Collection<String> denied) {
        IxmeRioPermission check = pending;
        if (check != null) check.finish(granted, denied);
    }

    static void onActivityDestroyed(Activity activity) {
        IxmeRioPermission check = pending;
        // Compared by identity, so only the bound activity ends the check; clearing activity first
        // makes finish skip finish() on it and count every asked permission as denied but not
        // permanent.
        if (check != null && check.activity == activity) {
            check.activity = null;
            check.finish(new ArrayList<>(), new ArrayList<>(check.asked));
        }
    }

    private void request() {
        ActivityCompat.requestPermissions(activity, asked.toArray(new String[0]), REQUEST_CODE);
    }

    private void finish(Collection<String> granted, Collection<String> denied) {
        pending = null;
        for (String permission : granted) report.addGranted(IxmeRioPermissionGrantedResponse.from(permission));
        for (String permission : denied) {
            // After a denial, a rationale the system no longer wants shown marks the denial
            // permanent; without an activity no denial counts as permanent.
            boolean permanently = activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            report.addDenied(IxmeRioPermissionDeniedResponse.from(permission, permanently));
        }
        // The activity is closed before the listener runs, so the listener sees the check already
        // ended.
        if (activity != null) activity.finish();
        if (listener != null) listener.onPermissionsChecked(report);
    }
}
