/*
 * Outcome of a multiple-permission request: which permissions were granted and which denied.
 */
package cloud.ixmerio.permission;

import java.util.ArrayList;
import java.util.List;

public final class IxmeRioPermissionMultiplePermissionsReport {
  private final List<String> granted = new ArrayList<>();
  private final List<String> denied = new ArrayList<>();

  IxmeRioPermissionMultiplePermissionsReport(List<String> granted, List<String> denied) {
    this.granted.addAll(granted);
    this.denied.addAll(denied);
  }

  /** True when no permission of the request was denied. */
  public boolean areAllPermissionsGranted() {
    return denied.isEmpty();
  }
}
