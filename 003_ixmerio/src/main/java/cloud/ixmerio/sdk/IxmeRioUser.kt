package cloud.ixmerio.sdk

import androidx.annotation.Keep

/**
 * Class for managing user information and attributes supported by IxmeRio.
 */
@Keep
data class IxmeRioUser(
    /**
     * A unique User ID of the service user.
     */
    var userId: String? = "",
    /**
     * The public name of the service user.
     */
    var userName: String? = null,
    /**
     * The age of the service user.
     */
    var age: Int? = null,
    /**
     * The gender of the service user.
     */
    var gender: IxmeRioUserGender? = IxmeRioUserGender.Neutral
) {
    /**
     * The score of the user.
     */
    var userScore: Int? = null

    /**
     * Keys keep insertion order here, but convertQueryParameters copies them into a HashMap, so
     * that order is not kept.
     */
    val customParameters = linkedMapOf<String, String>()

    fun convertQueryParameters(): Map<String, String> {
        return hashMapOf<String, String>().apply {
            userId?.let { put("userId", it) }
            userName?.let { put("userName", it) }
            // Gender is sent as its short code, e.g. Female becomes "f".
            gender?.let { put("gender", it.value) }
            age?.let { put("age", it.toString()) }
            userScore?.let { put("userScore", it.toString()) }
            // Custom entries go in last, so a custom key such as "age" replaces the built-in
            // value.
            customParameters.takeIf { it.isNotEmpty() }?.let { putAll(it) }
        }
    }

    /**
     * Add custom attribute to the user
     *
     * @param key   The key of the attribute
     * @param value The value of the attribute
     */
    fun addCustomParameter(key: String, value: String) {
        // Adding an existing key replaces its earlier value.
        customParameters[key] = value
    }
}
