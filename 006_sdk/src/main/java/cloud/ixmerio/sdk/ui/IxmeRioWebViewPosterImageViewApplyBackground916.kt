/*
 * Passes a file and URL to setBackgroundImage with backgroundImage916 as target.
 */
package cloud.ixmerio.sdk.ui

import java.io.File

internal suspend inline fun IxmeRioWebViewPosterImageView.applyBackground916(file: File, url: String) =
    setBackgroundImage(backgroundImage916, file, url)
