package cloud.ixmerio.sdk.permission;

/**
 * Interface that allows later continuing or cancelling the request for a set of permissions.
 * It is provided in the onPermissionRationaleShouldBeShown callbacks of the permission listeners
 * and allows resuming or cancelling the permission request at a later time.
 */
public interface IxmeRioPermissionToken {

  /**
   * Continues with the request for the associated permissions.
   */
  void continuePermissionRequest();

  /**
   * Cancels the request for the associated permissions.
   */
  void cancelPermissionRequest();
}
