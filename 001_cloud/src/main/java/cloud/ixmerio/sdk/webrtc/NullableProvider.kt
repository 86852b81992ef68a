package cloud.ixmerio.sdk.webrtc

/**
 * A lookup that may yield null.
 */
internal interface NullableProvider<T> : () -> T?
