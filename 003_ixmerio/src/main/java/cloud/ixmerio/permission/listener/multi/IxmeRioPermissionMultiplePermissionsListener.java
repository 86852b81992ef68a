/*
 * Callback contract for a request that covers several permissions. One call delivers the checked
 * report; the other hands over the requests that need a rationale, together with a token to
 * continue or cancel.
 */
package cloud.ixmerio.sdk.permission.listener.multi;

import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport;
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;

import java.util.List;

public interface IxmeRioPermissionMultiplePermissionsListener {

  void onPermissionsChecked(IxmeRioPermissionMultiplePermissionsReport report);

  void onPermissionRationaleShouldBeShown(List<IxmeRioPermissionRequest> permissions, IxmeRioPermissionToken token);
}
