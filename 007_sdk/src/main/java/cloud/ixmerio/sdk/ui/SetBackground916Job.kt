/*
 * Holds a file and URL until execute hands them to the view for backgroundImage916.
 */
package cloud.ixmerio.sdk.ui

import java.io.File

internal class SetBackground916Job(
    private val view: IxmeRioPlayerBackgroundWebView,
    private val file: File,
    private val url: String
) {
    suspend fun execute() {
        view.setBackgroundImage(view.backgroundImage916, file, url)
    }
}
