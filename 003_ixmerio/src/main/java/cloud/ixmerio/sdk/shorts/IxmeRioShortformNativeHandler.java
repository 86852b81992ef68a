/*
 * Base handler that supplies no product or banner click listener. Subclasses can override either
 * getter to return a IxmeRioShortformUrlListener.
 */
package cloud.ixmerio.sdk.shorts;

import androidx.annotation.Keep;

import org.jetbrains.annotations.Nullable;

@Keep
public class IxmeRioShortformNativeHandler {
    @Nullable
    public IxmeRioShortformUrlListener getOnClickProductListener() {
        return null;
    }

    @Nullable
    public IxmeRioShortformUrlListener getOnClickBannerListener() {
        return null;
    }
}
