/*
 * Holds a shortform's detail response: an optional brand, banner, description, title, tags and
 * product list, plus a product count.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
data class IxmeRioShortformDetailData(
    val brand : IxmeRioShortformBrand?,
    val description: String?,
    val productBanner: IxmeRioShortformProductBanner?,
    val productCount: Long, //상품 개수
    val products: List<IxmeRioShortformProductData>?, //상품 리스트
    val tags: List<String>?, //태그
    val title: String?, //제목
)
