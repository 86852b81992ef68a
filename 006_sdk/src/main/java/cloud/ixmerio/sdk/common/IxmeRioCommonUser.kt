package cloud.ixmerio.sdk.common

import androidx.annotation.Keep

import java.util.LinkedHashMap

/**
 * class for storing IxmeRio User information
 *
 * - userId : user id
 * - userName : user name
 * - age : user age
 * - gender : user gender
 * - userScore : user score
 * - custom : a key value map with custom properties
 *
 * ex)
 * ```kotlin
 * val custom = HashMap<String, Any>()
 * custom["rank"] = "top"
 * custom["grade"] = 1
 * custom["name"] = listOf("queen", "lawyer")
 * val user = IxmeRioCommonUser("user1234",
 *         "Mina",
 *         32,
 *         IxmeRioCommonUserGender.OTHER,
 *         1234,
 *         custom)
 * ```
 */
@Keep
data class IxmeRioCommonUser(
    @JvmField val userId: String,
    @JvmField var userName: String? = null,
    @JvmField var age: Int? = null,
    @JvmField var gender: IxmeRioCommonUserGender? = null,
    @JvmField var userScore: Int? = null,
    @JvmField var custom: Map<String, Any>? = mutableMapOf<String, Any>()
) {
    /**
     * Unlike the primary constructor's default of an empty map, this sets custom to null.
     */
    constructor(userId: String) : this(userId, null, null, null, null, null)

    companion object {
        // Only the fixed fields are listed. Custom keys are never included.
        fun toKey(): List<String>{
            return listOf("userId", "userName", "age", "gender", "userScore")
        }
    }

    fun setUserName(userName: String?) {
        this.userName = userName
    }

    fun setAge(age: Int?) {
        this.age = age
    }

    fun setGender(gender: IxmeRioCommonUserGender?) {
        this.gender = gender
    }

    fun setUserScore(userScore: Int?) {
        this.userScore = userScore
    }

    // stores a copy so later changes to the caller's map are not reflected
    fun setCustom(custom: Map<String, Any>?) {
        val map = LinkedHashMap<String, Any>()
        // A null argument stores an empty map rather than null.
        map.putAll(custom ?: emptyMap())
        this.custom = map
    }

    fun toMap(): Map<String, Any?>{
        val map = mutableMapOf<String, Any?>()
        map["userId"] = userId
        map["userName"] = userName
        map["age"] = age
        // The gender text is used, and the key stays present with a null value when gender is
        // unset.
        map["gender"] = gender?.text
        map["userScore"] = userScore
        // Custom entries go in last, so a custom key such as "age" overwrites the fixed field's
        // value.
        map.putAll(custom ?: emptyMap())
        return map
    }
}
