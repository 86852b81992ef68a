package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonNetwork
import cloud.ixmerio.sdk.common.util.IxmeRioLogger
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A client built from the SDK's shared client, so it shares its connection pool and dispatcher,
 * with [interceptor] added for the calls made through it.
 */
internal fun provideOkHttpClient(interceptor: Interceptor): OkHttpClient =
    IxmeRioCommonNetwork.networkClient.newBuilder()
        .addInterceptor(interceptor)
        .build()

/**
 * Logs a request and the code of its response, then hands the response on unchanged.
 */
private fun logAndProceed(chain: Interceptor.Chain): Response {
    val request = chain.request()
    IxmeRioLogger.debug("$request")
    val response = chain.proceed(request)
    IxmeRioLogger.debug("${request.method} ${request.url} -> ${response.code}")
    return response
}

/** Interceptor for the shortform config request sent to this URL. */
internal fun HttpUrl.shortsConfigClient(): Interceptor = Interceptor { chain -> logAndProceed(chain) }

/** Cancel handler for the shortform config call: cancels [call]. */
internal fun HttpUrl.shortsConfigCancelHandler(call: Call): (Throwable?) -> Unit = { call.cancel() }

/** Interceptor for the shortform config [request]. */
internal fun shortsConfigClientSetup(request: Request): Interceptor = Interceptor { chain -> logAndProceed(chain) }

/** Cancel handler for the shortform config call: cancels [call]. */
internal fun shortsConfigCancellation(call: Call): (Throwable?) -> Unit = { call.cancel() }

/** Interceptor for a shortform collection request. */
internal class ShortformRequestInterceptor(private val request: Request) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = logAndProceed(chain)
}

/** Interceptor for a shortform event trace request. */
internal class ShortformEventTraceInterceptor(private val request: Request) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = logAndProceed(chain)
}

/** Cancel handler for a shortform event trace call: cancels [call]. */
internal class ShortformEventTraceCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
