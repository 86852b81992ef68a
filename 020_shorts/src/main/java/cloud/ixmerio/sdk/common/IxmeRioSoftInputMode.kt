package cloud.ixmerio.sdk.common

import android.view.WindowManager
import androidx.annotation.Keep

/**
 * How the full-screen shortform feed's window reacts to the soft keyboard; mode is the window's
 * soft-input flag.
 */
@Keep
enum class IxmeRioSoftInputMode(val mode: Int) {
    ADJUST_RESIZE(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE),
    ADJUST_PAN(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN),
}
