/*
 * Describes a user to the SDK: only userId is required and fixed, while the other profile fields
 * are mutable and default to null.
 */
package cloud.ixmerio.sdk.common

import androidx.annotation.Keep
import kotlin.jvm.JvmField

/**
 * ShopLive에 사용자 정보를 알려주기 위한 정보
 * @param userId 사용자 id 값
 */
@Keep
data class IxmeRioCommonUser(
    @JvmField val userId: String,
    @JvmField var name: String? = null,
    @JvmField var age: Int? = null,
    @JvmField var gender : String? = null,
    @JvmField var userScore : Int? = null,
    @JvmField var custom : Map<String, Any>? = null
) {
    /**
     * Gives callers a one-argument form that leaves every optional field null.
     */
    constructor(userId: String) : this(userId, null, null, null, null, null)
}
