package cloud.ixmerio.sdk.permission.listener;

import androidx.annotation.NonNull;

/**
 * One runtime permission asked for, by its name (e.g. android.permission.CAMERA).
 */
public final class IxmeRioPermissionRequest {
    private final String name;

    public IxmeRioPermissionRequest(@NonNull String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Permission name: " + name;
    }
}
