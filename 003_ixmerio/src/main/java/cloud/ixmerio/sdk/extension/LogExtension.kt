/*
 * Logging helpers for strings and exceptions. Every body is empty, so each call, including one
 * with null, returns with no effect.
 *
 * Kotlin source of the facade LogExtensionKt (LogExtensionKt.java in this folder is its decompiled
 * form and is not built): callers import these as cloud.ixmerio.sdk.extension.debug/error/info.
 */
package cloud.ixmerio.sdk.extension

fun error(msg: String?) {
}

fun error(msg: Exception?) {
}

fun debug(msg: String?) {
}

fun info(msg: String?) {
}
