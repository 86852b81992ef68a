package cloud.ixmerio.sdk.webrtc

/**
 * A lookup that yields a value each time it is invoked (views of the direct streamer, keys).
 */
internal interface NonNullProvider<T> : () -> T
