/*
 * Static logging calls that take a message or an exception; every body is empty, so a call returns
 * without output.
 */
package cloud.ixmerio.sdk.extension;

import org.jetbrains.annotations.Nullable;

public final class TimberExtensionKt {
    public static final void info(@Nullable String message) {
    }

    public static final void debug(@Nullable String message) {
    }

    public static final void error(@Nullable String message) {
    }

    public static final void error(@Nullable Exception exception) {
    }
}
