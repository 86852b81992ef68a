package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

/**
 * A user's gender, sent as its one-letter [text] ("m", "f", "n").
 */
@Keep
enum class IxmeRioCommonUserGender(val text: String) {
    MALE("m"),
    FEMALE("f"),
    NEUTRAL("n")
}
