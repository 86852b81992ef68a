/*
 * Fans each multi-permission callback out to a group of listeners, calling them one after another
 * in the collection's iteration order with the same report or token object.
 */
package cloud.ixmerio.sdk.permission.listener.multi;

import cloud.ixmerio.sdk.permission.IxmeRioPermissionMultiplePermissionsReport;
import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class IxmeRioPermissionCompositeMultiplePermissionsListener
    implements IxmeRioPermissionMultiplePermissionsListener {

  /**
   * Held by reference, not copied, so later changes to the caller's collection show up on the next
   * callback; from the varargs constructor it is a fixed-size Arrays.asList view backed by the
   * array.
   */
  private final Collection<IxmeRioPermissionMultiplePermissionsListener> listeners;

  public IxmeRioPermissionCompositeMultiplePermissionsListener(
      IxmeRioPermissionMultiplePermissionsListener... listeners) {
    this(Arrays.asList(listeners));
  }

  public IxmeRioPermissionCompositeMultiplePermissionsListener(
      Collection<IxmeRioPermissionMultiplePermissionsListener> listeners) {
    this.listeners = listeners;
  }

  @Override
  public void onPermissionsChecked(IxmeRioPermissionMultiplePermissionsReport report) {
    for (IxmeRioPermissionMultiplePermissionsListener listener : listeners) {
      listener.onPermissionsChecked(report);
    }
  }

  @Override
  public void onPermissionRationaleShouldBeShown(List<IxmeRioPermissionRequest> permissions,
                                                 IxmeRioPermissionToken token) {
    for (IxmeRioPermissionMultiplePermissionsListener listener : listeners) {
      // Every listener gets the same token, so several of them may call continue or cancel on it;
      // how repeated calls behave depends on the token implementation.
      listener.onPermissionRationaleShouldBeShown(permissions, token);
    }
  }
}
