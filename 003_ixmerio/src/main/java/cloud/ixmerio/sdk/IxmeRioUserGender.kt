package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * An Enum representing the gender values supported by IxmeRio.
 */
@Keep
enum class IxmeRioUserGender(val value: String) {
    /**
     * Male
     */
    Male("m"),

    /**
     * Female
     */
    Female("f"),

    /**
     * Neutral
     */
    Neutral("n")
}
