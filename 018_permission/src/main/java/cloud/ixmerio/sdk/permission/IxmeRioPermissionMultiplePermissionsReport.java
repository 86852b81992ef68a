/*
 * Holds granted and denied responses in two lists that only IxmeRioPermission fills, through the
 * package-private add methods; the getters hand out those same lists.
 */
package cloud.ixmerio.sdk.permission;

import java.util.ArrayList;
import java.util.List;

import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionDeniedResponse;
import cloud.ixmerio.sdk.permission.listener.IxmeRioPermissionGrantedResponse;

/**
 * The outcome of one IxmeRioPermission check: which of the asked permissions were granted and
 * which denied.
 */
public final class IxmeRioPermissionMultiplePermissionsReport {
    private final List<IxmeRioPermissionGrantedResponse> grantedPermissionResponses = new ArrayList<>();
    private final List<IxmeRioPermissionDeniedResponse> deniedPermissionResponses = new ArrayList<>();

    public List<IxmeRioPermissionGrantedResponse> getGrantedPermissionResponses() {
        return grantedPermissionResponses;
    }

    public List<IxmeRioPermissionDeniedResponse> getDeniedPermissionResponses() {
        return deniedPermissionResponses;
    }

    /**
     * Looks only at denials, so a report with no responses at all counts as all granted.
     */
    public boolean areAllPermissionsGranted() {
        return deniedPermissionResponses.isEmpty();
    }

    /**
     * True as soon as one denial is marked permanent; an empty denied list gives false.
     */
    public boolean isAnyPermissionPermanentlyDenied() {
        for (IxmeRioPermissionDeniedResponse response : deniedPermissionResponses) {
            if (response.isPermanentlyDenied()) return true;
        }
        return false;
    }

    void addGranted(IxmeRioPermissionGrantedResponse response) {
        grantedPermissionResponses.add(response);
    }

    void addDenied(IxmeRioPermissionDeniedResponse response) {
        deniedPermissionResponses.add(response);
    }
}
