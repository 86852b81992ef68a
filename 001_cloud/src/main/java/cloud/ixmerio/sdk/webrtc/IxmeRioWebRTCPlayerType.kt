/*
 * Names the two stream kinds, HLS and WebRTC, as enum values.
 */
package cloud.ixmerio.sdk.webrtc

enum class IxmeRioWebRTCPlayerType {
    HLS, WEBRTC
}
