/*
 * Suspends for delayMs, then hands url and the view model's activity to IxmeRio.navigation.
 */
package cloud.ixmerio.sdk

import kotlinx.coroutines.delay

internal suspend fun navigateWithDelay(
    viewModel: IxmeRioPlayerViewModel,
    delayMs: Long,
    url: String
) {
    // Cancelling the calling coroutine during this wait skips the navigation entirely.
    delay(delayMs)
    IxmeRio.navigation(viewModel.activity, url)
}
