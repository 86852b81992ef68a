package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/**
 * Every field is nullable, so share handlers must handle any value being absent.
 */
@Keep
data class IxmeRioShortformShareData(
    /**
     * SHORTS ID
     */
    val shortsId: String?,

    /**
     * SRN
     */
    val srn: String?,

    /**
     * SHORTS 타이틀
     */
    val title: String?,

    /**
     * SHORTS 설명
     */
    val description: String?,

    /**
     * SHORTS 썸네일 URL
     */
    val thumbnail: String?
)
