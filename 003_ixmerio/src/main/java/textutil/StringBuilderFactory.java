package textutil;

/**
 * Creates the StringBuilder that text builders append to.
 */
public final class StringBuilderFactory {
    private StringBuilderFactory() {
    }

    /** A builder holding s; a null s gives an empty builder. */
    public static StringBuilder create(String s) {
        return s == null ? new StringBuilder() : new StringBuilder(s);
    }
}
