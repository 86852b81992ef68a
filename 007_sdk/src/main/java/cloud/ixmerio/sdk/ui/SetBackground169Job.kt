/*
 * Holds a file and URL until execute hands them to the view for backgroundImage169.
 */
package cloud.ixmerio.sdk.ui

import java.io.File

internal class SetBackground169Job(
    private val view: IxmeRioPlayerBackgroundWebView,
    private val file: File,
    private val url: String
) {
    suspend fun execute() {
        view.setBackgroundImage(view.backgroundImage169, file, url)
    }
}
