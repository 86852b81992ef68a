/*
 * Logging helpers for strings and exceptions. Every body is empty, so each call, including one
 * with null, returns with no effect.
 */
package cloud.ixmerio.sdk.extension;

import org.jetbrains.annotations.Nullable;

public final class LogExtensionKt {
   public static final void error(@Nullable String msg) {
   }

   public static final void error(@Nullable Exception msg) {
   }

   public static final void debug(@Nullable String msg) {
   }

   public static final void info(@Nullable String msg) {
   }
}
