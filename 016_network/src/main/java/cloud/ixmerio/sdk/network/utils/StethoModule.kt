/*
 * Adds a chainable OkHttp builder extension that returns the same builder unchanged.
 */
package cloud.ixmerio.sdk.network.utils

import okhttp3.OkHttpClient

fun OkHttpClient.Builder.addStethoInterceptor(): OkHttpClient.Builder = this
