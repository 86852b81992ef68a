package cloud.ixmerio.sdk.webrtc

/**
 * Extra rotation the texture renderer adds to each frame's own rotation, in degrees.
 */
enum class TextureViewRotationAngle(val angle: Float) {
    ANGLE_0(0f),
    ANGLE_90(90f),
    ANGLE_180(180f),
    ANGLE_270(270f)
}
