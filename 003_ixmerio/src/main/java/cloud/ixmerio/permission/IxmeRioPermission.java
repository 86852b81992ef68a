/*
 * Runtime permission helper: IxmeRioPermission.withContext(c).withPermissions(list)
 * .withListener(l).check(). Permissions already granted are reported at once; otherwise the
 * transparent IxmeRioPermissionActivity is started, asks the system for the missing ones (after the
 * listener's rationale, if the system wants one) and relays the result here, which reports granted
 * and denied together to the listener. One request runs at a time.
 */
package cloud.ixmerio.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cloud.ixmerio.permission.listener.IxmeRioPermissionRequest;
import cloud.ixmerio.permission.listener.multi.IxmeRioPermissionMultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IxmeRioPermission {
  private static final int REQUEST_CODE = 42;
  private static IxmeRioPermission current;

  private final Context context;
  private final List<String> permissions = new ArrayList<>();
  private final List<String> alreadyGranted = new ArrayList<>();
  private final List<String> pending = new ArrayList<>();
  private IxmeRioPermissionMultiplePermissionsListener listener;
  private Activity activity;

  private IxmeRioPermission(Context context) {
    this.context = context;
  }

  public static IxmeRioPermission withContext(Context context) {
    return new IxmeRioPermission(context);
  }

  public IxmeRioPermission withPermissions(Collection<String> permissions) {
    this.permissions.addAll(permissions);
    return this;
  }

  public IxmeRioPermission withListener(IxmeRioPermissionMultiplePermissionsListener listener) {
    this.listener = listener;
    return this;
  }

  public void check() {
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
        alreadyGranted.add(permission);
      } else {
        pending.add(permission);
      }
    }
    if (pending.isEmpty()) {
      report(new ArrayList<String>(), new ArrayList<String>());
      return;
    }
    current = this;
    Intent intent = new Intent(context, IxmeRioPermissionActivity.class);
    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  private void report(List<String> granted, List<String> denied) {
    List<String> all = new ArrayList<>(alreadyGranted);
    all.addAll(granted);
    if (listener != null) listener.onPermissionsChecked(new IxmeRioPermissionMultiplePermissionsReport(all, denied));
  }

  private void requestPending() {
    ActivityCompat.requestPermissions(activity, pending.toArray(new String[0]), REQUEST_CODE);
  }

  static void onActivityReady(Activity activity) {
    final IxmeRioPermission request = current;
    if (request == null) {
      activity.finish();
      return;
    }
    request.activity = activity;
    List<IxmeRioPermissionRequest> rationale = new ArrayList<>();
    for (String permission : request.pending) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        rationale.add(new IxmeRioPermissionRequest(permission));
      }
    }
    if (rationale.isEmpty() || request.listener == null) {
      request.requestPending();
      return;
    }
    request.listener.onPermissionRationaleShouldBeShown(rationale, new IxmeRioPermissionToken() {
      @Override public void continuePermissionRequest() {
        request.requestPending();
      }

      @Override public void cancelPermissionRequest() {
        onPermissionsRequested(new ArrayList<String>(), new ArrayList<>(request.pending));
      }
    });
  }

  static void onActivityDestroyed(Activity activity) {
    IxmeRioPermission request = current;
    if (request != null && request.activity == activity) request.activity = null;
  }

  static void onPermissionsRequested(Collection<String> granted, Collection<String> denied) {
    IxmeRioPermission request = current;
    if (request == null) return;
    current = null;
    if (request.activity != null) request.activity.finish();
    request.report(new ArrayList<>(granted), new ArrayList<>(denied));
  }
}
