package cloud.ixmerio.sdk.exoplayer.util

import okhttp3.OkHttpClient

// Returns the builder unchanged.
fun OkHttpClient.Builder.passThrough(): OkHttpClient.Builder {
    // Same instance comes back, so later chained calls configure this builder.
    return this
}
