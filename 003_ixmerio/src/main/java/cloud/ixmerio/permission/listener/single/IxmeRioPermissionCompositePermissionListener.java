/*
 * Broadcasts each single-permission callback to every wrapped listener in iteration order, passing
 * the same response, request or token object to each one.
 */
package cloud.ixmerio.sdk.permission.listener.single;

import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionDeniedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionGrantedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;

import java.util.Arrays;
import java.util.Collection;

public class IxmeRioPermissionCompositePermissionListener implements IxmeRioPermissionPermissionListener {

  /**
   * Stored as given; with the varargs constructor it is an Arrays.asList view, so adding or
   * removing listeners through it throws UnsupportedOperationException.
   */
  private final Collection<IxmeRioPermissionPermissionListener> listeners;

  public IxmeRioPermissionCompositePermissionListener(
      IxmeRioPermissionPermissionListener... listeners) {
    // A null varargs array makes Arrays.asList throw NullPointerException, while an empty one
    // gives a composite that forwards to no one.
    this(Arrays.asList(listeners));
  }

  public IxmeRioPermissionCompositePermissionListener(
      Collection<IxmeRioPermissionPermissionListener> listeners) {
    this.listeners = listeners;
  }

  @Override
  public void onPermissionGranted(IxmeRioPermissionGrantedResponse response) {
    for (IxmeRioPermissionPermissionListener listener : listeners) {
      // An exception from one listener ends the loop, so the listeners after it miss that
      // callback.
      listener.onPermissionGranted(response);
    }
  }

  @Override
  public void onPermissionDenied(IxmeRioPermissionDeniedResponse response) {
    for (IxmeRioPermissionPermissionListener listener : listeners) {
      listener.onPermissionDenied(response);
    }
  }

  @Override
  public void onPermissionRationaleShouldBeShown(IxmeRioPermissionRequest permission,
                                                 IxmeRioPermissionToken token) {
    for (IxmeRioPermissionPermissionListener listener : listeners) {
      listener.onPermissionRationaleShouldBeShown(permission, token);
    }
  }
}
