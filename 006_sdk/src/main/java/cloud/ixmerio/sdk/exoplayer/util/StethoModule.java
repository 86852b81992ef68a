package cloud.ixmerio.sdk.exoplayer.util;

import org.jetbrains.annotations.NotNull;

public final class StethoModule {

    // Companion object instance, as Kotlin generates it
    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Empty nested class; it only serves as the type of the static Companion field.
     */
    public static final class Companion {}

}
