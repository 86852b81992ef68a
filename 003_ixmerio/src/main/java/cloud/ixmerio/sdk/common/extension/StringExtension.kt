/*
 * Replaces each ordinary space with a no-break space so the text is not wrapped between words.
 */
package cloud.ixmerio.sdk.common.extension

internal fun String.wordBreak() = this.replace(" ", "\u00A0")
