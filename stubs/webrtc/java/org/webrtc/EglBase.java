/*
 * Stand-in for libwebrtc's org.webrtc.EglBase (libwebrtc is native and not served). No EGL display
 * is opened: an EglBase here is a plain holder of its config attributes and a shareable context
 * object, enough for the renderers and codec factories that take one.
 */
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = ConfigBuilder.attributes(false, false, false, 2);
    int[] CONFIG_RECORDABLE = ConfigBuilder.attributes(false, false, true, 2);

    interface Context {
        long getNativeEglContext();
    }

    Context getEglBaseContext();

    int[] getConfigAttributes();

    void release();

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new Plain(sharedContext, configAttributes == null ? CONFIG_PLAIN : configAttributes);
    }

    static ConfigBuilder configBuilder() {
        return new ConfigBuilder();
    }

    /** Builds the attribute list of an EGL config (alpha, pixel buffer, recordable, GLES version). */
    class ConfigBuilder {
        private boolean hasAlphaChannel;
        private boolean supportsPixelBuffer;
        private boolean isRecordable;
        private int openGlesVersion = 2;

        public ConfigBuilder setHasAlphaChannel(boolean value) { hasAlphaChannel = value; return this; }
        public ConfigBuilder setSupportsPixelBuffer(boolean value) { supportsPixelBuffer = value; return this; }
        public ConfigBuilder setIsRecordable(boolean value) { isRecordable = value; return this; }
        public ConfigBuilder setOpenGlesVersion(int version) {
            if (version < 1 || version > 3) throw new IllegalArgumentException("OpenGL ES version " + version + " not supported");
            openGlesVersion = version;
            return this;
        }
        public int[] createConfigAttributes() {
            return attributes(hasAlphaChannel, supportsPixelBuffer, isRecordable, openGlesVersion);
        }

        static int[] attributes(boolean alpha, boolean pixelBuffer, boolean recordable, int version) {
            // EGL14 names: RED, GREEN, BLUE, ALPHA sizes, RENDERABLE_TYPE, SURFACE_TYPE, RECORDABLE_ANDROID, NONE
            return new int[] {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3021, alpha ? 8 : 0,
                    0x3040, version == 3 ? 0x40 : 4, 0x3033, pixelBuffer ? 1 : 4,
                    0x3142, recordable ? 1 : 0, 0x3038};
        }
    }

    /** The one EglBase of the stand-in. */
    final class Plain implements EglBase {
        private static long nextHandle = 1;
        private final Context context;
        private final int[] configAttributes;
        private boolean released;

        Plain(Context shared, int[] configAttributes) {
            // A shared context is kept: contexts made from one another share one handle, as GL objects would.
            final long handle;
            synchronized (Plain.class) { handle = shared != null ? shared.getNativeEglContext() : nextHandle++; }
            this.context = () -> handle;
            this.configAttributes = configAttributes.clone();
        }

        @Override public Context getEglBaseContext() {
            if (released) throw new IllegalStateException("EglBase released");
            return context;
        }
        @Override public int[] getConfigAttributes() { return configAttributes.clone(); }
        @Override public void release() { released = true; }
    }
}
