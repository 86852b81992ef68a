/*
 * Hands the given string to StringBuilderFactory.create and returns the StringBuilder it produces.
 */
package cloud.ixmerio.sdk.shorts;

import textutil.StringBuilderFactory;

public final class ShortsTextBuilder {
    public static StringBuilder toStringBuilder(String s) {
        return StringBuilderFactory.create(s);
    }
}
