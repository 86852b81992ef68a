package cloud.ixmerio.sdk

import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommonUser

@Keep
data class IxmeRioUser(
    var userId: String? = "",
    var userName: String? = null,
    var age: Int? = null,
    var gender: IxmeRioUserGender? = IxmeRioUserGender.Neutral
) {
    var userScore: Int? = null

    /**
     * Insertion order is kept. Re-adding an existing key replaces its value without moving it.
     */
    val customParameters: LinkedHashMap<String, String> = LinkedHashMap()

    /**
     * Adds the custom parameter to the set of key/value pairs.
     *
     * @param key The key for the custom parameter being added.
     * @param value The value for the custom parameter being added.
     */
    fun addCustomParameter(key: String, value: String) {
        customParameters[key] = value
    }

    /**
     * A null userId is sent as an empty string, while a null gender stays null.
     */
    fun toCommonUser(): IxmeRioCommonUser {
        return IxmeRioCommonUser(
            userId = this.userId ?: "",
            userName = this.userName,
            age = this.age,
            gender = this.gender?.toCommonUserGender(),
            userScore = this.userScore,
            custom = this.customParameters
        )
    }
}
