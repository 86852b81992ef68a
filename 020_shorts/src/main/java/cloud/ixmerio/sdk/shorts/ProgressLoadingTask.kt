package cloud.ixmerio.sdk.shorts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Shows the detail view's progress bar when loading lasts longer than a moment (the loading
 * observer cancels this job when loading ends).
 */
internal class ProgressLoadingTask(
    private val view: IxmeRioShortformDetailTypeView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(500)
        view.progressBar.visibility = android.view.View.VISIBLE
    }
}
