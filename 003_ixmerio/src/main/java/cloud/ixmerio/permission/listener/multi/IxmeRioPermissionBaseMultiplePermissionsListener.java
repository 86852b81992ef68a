/*
 * No-op base for the multi-permission listener that subclasses extend, overriding only the
 * callbacks they need.
 */
package cloud.ixmerio.sdk.permission.listener.multi;

import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport;
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;

import java.util.List;

public class IxmeRioPermissionBaseMultiplePermissionsListener implements IxmeRioPermissionMultiplePermissionsListener {

  @Override
  public void onPermissionsChecked(IxmeRioPermissionMultiplePermissionsReport report) {}

  @Override
  public void onPermissionRationaleShouldBeShown(List<IxmeRioPermissionRequest> permissions,
                                                 IxmeRioPermissionToken token) {
    // By default the request resumes at once through the token, so no rationale is shown unless a
    // subclass overrides this.
    token.continuePermissionRequest();
  }
}
