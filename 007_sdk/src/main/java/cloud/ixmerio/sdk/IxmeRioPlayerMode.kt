package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Each value is one exclusive state of the player display.
 */
@Keep
enum class IxmeRioPlayerMode {
    None, //not playing
    PIP,  //PIP playing mode
    Full  //Full screen playing mode
}
