/*
 * Static logging hooks taking the text or exception as their only argument; every body shown is
 * empty, so calls produce no output.
 */
package cloud.ixmerio.sdk.extension;

import org.jetbrains.annotations.Nullable;

public final class LogExtensionKt {
    public static final void infoIxmeRioLog(@Nullable String message) {
    }

    public static final void debugIxmeRioLog(@Nullable String message) {
    }

    public static final void errorIxmeRioLog(@Nullable String message) {
    }

    /**
     * Exception overload of the error hook; null is accepted here too.
     */
    public static final void errorIxmeRioLog(@Nullable Exception exception) {
    }
}
