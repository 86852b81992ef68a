package cloud.ixmerio.sdk.exoplayer.utils

import okhttp3.OkHttpClient

/**
 * Returns the builder unchanged; no interceptor is added.
 */
fun OkHttpClient.Builder.addStethoInterceptor(): OkHttpClient.Builder =
    this
