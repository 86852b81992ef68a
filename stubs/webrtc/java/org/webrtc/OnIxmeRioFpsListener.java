/*
 * Part of the org.webrtc stand-in (the vendor's libwebrtc build is native and not served): told
 * the rendered frame rate of an IxmeRioEglRenderer, once a second while frames arrive.
 */
package org.webrtc;

public interface OnIxmeRioFpsListener {
    void invoke(float fps);
}
