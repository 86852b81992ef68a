@file:JvmName("StethoModuleKt")

package cloud.ixmerio.sdk.common.utils

import okhttp3.OkHttpClient

// Returns the builder unchanged; no interceptor is added in this build
fun OkHttpClient.Builder.addStethoInterceptor(): OkHttpClient.Builder = this
