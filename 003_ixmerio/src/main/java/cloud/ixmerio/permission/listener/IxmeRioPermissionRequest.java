/*
 * One permission of a request, as handed to onPermissionRationaleShouldBeShown.
 */
package cloud.ixmerio.permission.listener;

public final class IxmeRioPermissionRequest {
  private final String name;

  public IxmeRioPermissionRequest(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
