/*
 * Enumerates four corner positions, each combining top or bottom with left or right.
 */
package cloud.ixmerio.sdk.common;

import androidx.annotation.Keep;

@Keep
public enum IxmeRioPreviewPositionConfig {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;
}
