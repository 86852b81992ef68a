/*
 * Wraps a collection response and tags it as either Direct or Related, so callers can branch on
 * the subclass while reading shorts identically.
 */
package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep

@Keep
internal sealed class IxmeRioShortsResultSource {

    abstract val response: IxmeRioShortformCollectionResponse

    /**
     * Returns the wrapped response's list as it is, including null.
     */
    fun getShortsList(): List<IxmeRioShortformData>? {
        return response.shortsList
    }

    data class Direct(override val response: IxmeRioShortformCollectionResponse) :
        IxmeRioShortsResultSource()


    data class Related(override val response: IxmeRioShortformCollectionResponse) :
        IxmeRioShortsResultSource()


}
