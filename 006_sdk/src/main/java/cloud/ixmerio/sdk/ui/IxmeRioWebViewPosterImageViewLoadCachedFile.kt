/*
 * Forwards the URL to getOrCreateCachedHtmlFile and returns whatever it yields.
 */
package cloud.ixmerio.sdk.ui

internal suspend inline fun IxmeRioWebViewPosterImageView.loadCachedFile(url: String) =
        getOrCreateCachedHtmlFile(url)
