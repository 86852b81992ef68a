/*
 * Single-permission counterpart of the multi base listener: the granted and denied callbacks do
 * nothing, and subclasses override only what they need.
 */
package cloud.ixmerio.sdk.permission.listener.single;

import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionDeniedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionGrantedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;

public class IxmeRioPermissionBasePermissionListener implements IxmeRioPermissionPermissionListener {

  @Override
  public void onPermissionGranted(IxmeRioPermissionGrantedResponse response) {}

  @Override
  public void onPermissionDenied(IxmeRioPermissionDeniedResponse response) {}

  @Override
  public void onPermissionRationaleShouldBeShown(IxmeRioPermissionRequest permission,
                                                 IxmeRioPermissionToken token) {
    // Continues immediately instead of waiting for user input, so by default the request goes
    // ahead without any rationale being shown.
    token.continuePermissionRequest();
  }
}
