/*
 * Maps each public user gender, carrying a one-letter value, onto the common gender enum that
 * IxmeRioUser.toCommonUser passes on.
 */
package cloud.ixmerio.sdk

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommonUserGender

@Keep
@Suppress("unused")
enum class IxmeRioUserGender(val value: String) {
    Male("m"),
    Female("f"),
    Neutral("n");

    fun toCommonUserGender(): IxmeRioCommonUserGender {
        // The when covers every constant, so a new constant fails to compile until it gets a
        // mapping here.
        return when(this) {
            Male -> IxmeRioCommonUserGender.MALE
            Female -> IxmeRioCommonUserGender.FEMALE
            Neutral -> IxmeRioCommonUserGender.NEUTRAL
        }
    }
}
