/*
 * Defines a top-level blank-page URL constant, which Java callers reach as a static field of
 * IxmeRioBaseWebViewKt.
 */
@file:JvmName("IxmeRioBaseWebViewKt")

package cloud.ixmerio.sdk.common.webview

const val blankUrl = "about:blank"
