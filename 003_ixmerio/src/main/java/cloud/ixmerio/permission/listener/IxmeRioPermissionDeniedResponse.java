/*
 * Immutable value object handed to a denied-permission callback, pairing one
 * IxmeRioPermissionRequest with a flag telling whether the denial is permanent. Equality and
 * hashing use only the permission name, so two responses for the same permission compare equal
 * even when one is permanent and the other is not.
 */
package cloud.ixmerio.sdk.permission.listener;

import androidx.annotation.NonNull;

/**
 * Parameter object of the {@link cloud.ixmerio.permission.listener.single.IxmeRioPermissionPermissionListener#onPermissionDenied(IxmeRioPermissionDeniedResponse)}
 * Contains the request permission overview.
 */

final public class IxmeRioPermissionDeniedResponse {

  /**
   * Both fields are final and set once in the constructor; the request must be non-null because
   * getPermissionName, equals and hashCode all dereference it.
   */
  private final IxmeRioPermissionRequest requestedPermission;
  private final boolean permanentlyDenied;

  public IxmeRioPermissionDeniedResponse(@NonNull IxmeRioPermissionRequest requestedPermission,
                                          boolean permanentlyDenied) {
    this.requestedPermission = requestedPermission;
    this.permanentlyDenied = permanentlyDenied;
  }

  /**
   * Convenience factory that wraps the bare name in a new request, e.g. from(name, true) yields a
   * response whose getPermissionName() returns name and isPermanentlyDenied() returns true.
   */
  public static IxmeRioPermissionDeniedResponse from(@NonNull String permissionName, boolean permanentlyDenied) {
    return new IxmeRioPermissionDeniedResponse(new IxmeRioPermissionRequest(permissionName), permanentlyDenied);
  }

  /**
   * Returns the {@link IxmeRioPermissionRequest } associated with this IxmeRioPermissionDeniedResponse.
   */
  public IxmeRioPermissionRequest getRequestedPermission() {
    return requestedPermission;
  }

  /**
   * Returns the permission name associated with the permission associated with this IxmeRioPermissionDeniedResponse.
   *
   */
  public String getPermissionName() {
    return requestedPermission.getName();
  }

  /**
   * Whether the denied permission has been permanently denied.
   *
   */
  public boolean isPermanentlyDenied() {
    return this.permanentlyDenied;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    IxmeRioPermissionDeniedResponse other = (IxmeRioPermissionDeniedResponse) obj;
    // permanentlyDenied is ignored here, which keeps equals consistent with hashCode below, since
    // that also hashes only the name.
    return requestedPermission.getName().equals(other.requestedPermission.getName());
  }

  @Override
  public int hashCode() {
    return requestedPermission.getName().hashCode();
  }

}
