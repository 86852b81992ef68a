/*
 * Exposes one shared Companion instance through a static field; Companion declares no members.
 */
package cloud.ixmerio.sdk.util;

import org.jetbrains.annotations.NotNull;

public final class FlipperModule {
    @NotNull
    public static final Companion companion = new Companion();

    public static final class Companion {
    }
}
