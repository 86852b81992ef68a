/*
 * Stand-in for libwebrtc's org.webrtc.GlRectDrawer. There is no GL context in the stand-in, so it
 * draws nothing; it only counts what it was asked to draw.
 */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    private int drawCount;

    public int getDrawCount() { return drawCount; }

    @Override public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) { drawCount++; }
    @Override public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) { drawCount++; }
    @Override public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY, int viewportWidth, int viewportHeight) { drawCount++; }
    @Override public void release() { }
}
