/*
 * Fetches the shortform configuration for one shorts id as a Kotlin suspend call. The result
 * arrives through the continuation.
 */
package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.network.response.IxmeRioShortformConfig;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IxmeRioConfigService {
    @Nullable
    Object shortsConfig(@NotNull String shortsId, @NotNull Continuation<? super IxmeRioShortformConfig> $completion);
}
