/*
 * Immutable value object passed to a granted-permission callback, wrapping one
 * IxmeRioPermissionRequest. It mirrors the denied response without a permanence flag, and its
 * equality and hash both come from the request's name alone.
 */
package cloud.ixmerio.sdk.permission.listener;

import androidx.annotation.NonNull;

/**
 * Parameter object of the {@link cloud.ixmerio.permission.listener.single.IxmeRioPermissionPermissionListener#onPermissionGranted(IxmeRioPermissionGrantedResponse)}
 * Contains the request permission overview.
 */
final public class IxmeRioPermissionGrantedResponse {

  private final IxmeRioPermissionRequest requestedPermission;

  public IxmeRioPermissionGrantedResponse(@NonNull IxmeRioPermissionRequest requestedPermission) {
    this.requestedPermission = requestedPermission;
  }

  /**
   * Builds the request from the name, so from(name).getPermissionName() returns that same name.
   */
  public static IxmeRioPermissionGrantedResponse from(@NonNull String permissionName) {
    return new IxmeRioPermissionGrantedResponse(new IxmeRioPermissionRequest(permissionName));
  }

  /**
   * Returns the {@link IxmeRioPermissionRequest } associated with this IxmeRioPermissionGrantedResponse.
   */
  public IxmeRioPermissionRequest getRequestedPermission() {
    return requestedPermission;
  }


  /**
   * Returns the permission name associated with the permission associated with this IxmeRioPermissionGrantedResponse.
   *
   */
  public String getPermissionName() {
    return requestedPermission.getName();
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // An exact class match rather than instanceof, so a granted and a denied response for the same
    // name are never equal to each other.
    if (getClass() != obj.getClass()) {
      return false;
    }
    IxmeRioPermissionGrantedResponse other = (IxmeRioPermissionGrantedResponse) obj;
    return requestedPermission.getName().equals(other.requestedPermission.getName());
  }

  @Override
  public int hashCode() {
    return requestedPermission.getName().hashCode();
  }
}
