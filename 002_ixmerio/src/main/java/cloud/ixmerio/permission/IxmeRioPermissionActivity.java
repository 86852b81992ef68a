/*
 * Activity that relays its own lifecycle and runtime permission results to IxmeRioPermission.
 * onCreate and onNewIntent report it as ready, onDestroy reports its end, and each permission
 * result is split into granted and denied lists and passed on in one call.
 */
package cloud.ixmerio.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Dummy activity for delegate permission
 */
public final class IxmeRioPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * True only when the app's target SDK is below M; if the package info lookup fails it returns
     * false, so results are sorted by their grant codes.
     */
    private boolean isTargetSdkUnderAndroidM() {
        try {
            final int targetSdkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.targetSdkVersion;
            return android.os.Build.VERSION_CODES.M > targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IxmeRioPermission.onActivityReady(this);
        // With FLAG_NOT_TOUCHABLE this window receives no touch events; they go to the window
        // behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IxmeRioPermission.onActivityDestroyed(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An already running instance gets no new onCreate, so a new intent has to report it ready
        // again.
        IxmeRioPermission.onActivityReady(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        LinkedList<String> granted = new LinkedList<>();
        LinkedList<String> denied = new LinkedList<>();
        if (isTargetSdkUnderAndroidM()) {
            // Targets below Android M report every requested permission as denied
            denied.addAll(Arrays.asList(permissions));
        } else {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // Any code other than granted, -2 or denied matches no case and lands in neither
                // list.
                switch (grantResults[i]) {
                    case PackageManager.PERMISSION_GRANTED:
                        granted.add(permission);
                        break;

                    case -2: // denied by app op
                    case PackageManager.PERMISSION_DENIED:
                        denied.add(permission);
                        break;
                }
            }
        }
        IxmeRioPermission.onPermissionsRequested(granted, denied);
    }
}
