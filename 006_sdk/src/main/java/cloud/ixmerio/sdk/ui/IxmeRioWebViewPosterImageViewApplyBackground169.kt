/*
 * Passes a file and URL to setBackgroundImage with backgroundImage169 as target.
 */
package cloud.ixmerio.sdk.ui

import java.io.File

internal suspend inline fun IxmeRioWebViewPosterImageView.applyBackground169(file: File, url: String) =
    setBackgroundImage(backgroundImage169, file, url)
