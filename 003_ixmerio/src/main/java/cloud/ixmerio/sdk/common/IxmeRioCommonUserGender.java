/*
 * Gender codes for a user, kept as single-letter strings "m", "f" and "n". SOURCE retention means
 * the annotation leaves nothing at runtime, so only the string constants matter to callers.
 */
package cloud.ixmerio.sdk.common;

import androidx.annotation.Keep;

import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.Retention;

import org.jetbrains.annotations.NotNull;

@Keep
@Retention(AnnotationRetention.SOURCE)
@java.lang.annotation.Retention(RetentionPolicy.SOURCE)
public @interface IxmeRioCommonUserGender {
    @NotNull String MALE = "m";
    @NotNull String FEMALE = "f";
    @NotNull String NEUTRAL = "n";

    // Qualified access avoids a self-reference to this field in its own initializer
    @NotNull Companion Companion = IxmeRioCommonUserGender.Companion.$$INSTANCE;
    /**
     * Repeats the three codes as static fields reached through the singleton instance. They must
     * stay equal to the interface constants above.
     */
    final class Companion {
        public static final Companion $$INSTANCE = new Companion();
        @NotNull public static final String MALE = "m";
        @NotNull public static final String FEMALE = "f";
        @NotNull public static final String NEUTRAL = "n";
        private Companion() {}
    }
}
