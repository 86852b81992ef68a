/*
 * Holds one static Companion instance, created at class initialization; Companion declares no
 * members.
 */
package cloud.ixmerio.sdk.util;

import org.jetbrains.annotations.NotNull;

public final class TimberModule {
    @NotNull
    public static final Companion companion = new Companion();

    public static final class Companion {
    }
}
