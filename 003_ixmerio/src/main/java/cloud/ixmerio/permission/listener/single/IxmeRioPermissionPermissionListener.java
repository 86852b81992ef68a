package cloud.ixmerio.sdk.permission.listener.single;

import cloud.ixmerio.sdk.permission.IxmeRioPermissionToken;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionDeniedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionGrantedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionRequest;

/**
 * A listener for the result of a permission request.
 * <p>
 * Information about the requested permission, if it has been granted or not and whether the user has permanently
 * denied it are given to the implementations of this interface in case further action is needed.
 */
public interface IxmeRioPermissionPermissionListener {

  /**
   * Method invoked when a permission has been granted.
   *
   * @param response parameter object with the overview of the request.
   */
  void onPermissionGranted(IxmeRioPermissionGrantedResponse response);

  /**
   * Method invoked when a permission has been denied.
   *
   * @param response parameter object with the overview of the request.
   */
  void onPermissionDenied(IxmeRioPermissionDeniedResponse response);

  /**
   * Method invoked when a rationale for the requested permission should be shown to the user.
   *
   * @param permission the permission that has been requested.
   * @param token      a token that allows continuing or cancelling the request for the permission.
   */
  void onPermissionRationaleShouldBeShown(IxmeRioPermissionRequest permission, IxmeRioPermissionToken token);
}
