/*
 * Single-method callback that receives a video numerator and denominator whenever
 * picture-in-picture mode changes.
 */
package cloud.ixmerio.sdk

fun interface IxmeRioPlayerOnPictureInPictureModeChangedListener {
    fun onPictureInPictureModeChanged(videoNumerator: Int, videoDenominator: Int)
}
