/*
 * Callback for a clicked URL. The shortform identifier may be null, while the URL is declared
 * non-null.
 */
package cloud.ixmerio.sdk.shorts;

import androidx.annotation.Keep;

import cloud.ixmerio.sdk.network.response.IxmeRioShortformIdentifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Keep
public interface IxmeRioShortformUrlListener {
    void onClick(@Nullable IxmeRioShortformIdentifier identifier, @NotNull String url);
}
