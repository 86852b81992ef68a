/*
 * Holds one URL so that execute can later fetch its cached HTML file from the view.
 */
package cloud.ixmerio.sdk.ui

import java.io.File

internal class CachedFileJob(
    private val view: IxmeRioPlayerBackgroundWebView,
    private val url: String
) {
    suspend fun execute(): File? {
        return view.getOrCreateCachedHtmlFile(url)
    }
}
