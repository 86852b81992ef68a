/*
 * Upload operations as Kotlin suspend calls, each delivering its typed result through the
 * continuation. They check whether uploading is available, upload using a base URL, URL, form
 * label and token, and create a shortform from request data.
 */
package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.network.request.IxmeRioShortformRequestData;
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult;
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData;
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IxmeRioUploaderService {
    @Nullable
    Object checkForUploadAvailability(@NotNull Continuation<? super IxmeRioUploadAvailabilityData> $completion);

    /**
     * The return type is Object because a suspending call may return the suspension marker instead
     * of the result.
     */
    @Nullable
    Object upload(@NotNull String baseUrl, @NotNull String url, @NotNull String formLabel, @NotNull String token, @NotNull Continuation<? super IxmeRioUploadResult> $completion);

    @Nullable
    Object createShortForm(@NotNull IxmeRioShortformRequestData formData, @NotNull Continuation<? super IxmeRioShortformCreateResult> $completion);
}
