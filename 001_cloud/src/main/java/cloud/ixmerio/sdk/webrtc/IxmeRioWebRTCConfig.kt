/*
 * Supplies WebRTC capture size and frame rates, reading the network streaming config again on
 * every access.
 */
package cloud.ixmerio.sdk.webrtc

import cloud.ixmerio.sdk.network.IxmeRioNetwork

internal class IxmeRioWebRTCConfig {
    companion object {
        /**
         * Each getter falls back when the config or its field is null: 1280 and 720 for the size,
         * 24 for both frame rates.
         */
        val CONST_WIDTH: Int
            get() = IxmeRioNetwork.streamingConfig?.portraitCanvasHeight ?: 1280
        val CONST_HEIGHT: Int
            get() = IxmeRioNetwork.streamingConfig?.portraitCanvasWidth ?: 720
        val CONST_CAPTURE_FPS: Int
            get() = IxmeRioNetwork.streamingConfig?.androidCaptureFps ?: 24
        val CONST_OUTPUT_FPS: Int
            get() = IxmeRioNetwork.streamingConfig?.androidOutputFps ?: 24
    }
}
