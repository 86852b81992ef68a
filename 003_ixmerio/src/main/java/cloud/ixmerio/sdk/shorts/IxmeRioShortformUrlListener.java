/*
 * Callback for a clicked URL. The shortform identifier may be null, while the URL is declared
 * non-null.
 */
package cloud.ixmerio.sdk.shorts;

import androidx.annotation.Keep;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Keep
public interface IxmeRioShortformUrlListener {
    void onClick(@Nullable IxmeRioShortformIdentifier identifier, @NotNull String url);

    /**
     * The form the shortform views call, with the context the click came from.
     */
    default void onClick(@NotNull Context context, @Nullable IxmeRioShortformIdentifier identifier, @NotNull String url) {
        onClick(identifier, url);
    }
}
