/*
 * Starts the trim screen's encode: playback stops, and the crop view's crop area, the trim window
 * (leftProgress to rightProgress) and the output file made by prepareEncodeTarget go to the view
 * model's encoding, which disables Next and shows the progress view while it runs.
 */
package cloud.ixmerio.editor.edit

internal fun runEncodeRequest(activity: IxmeRioVideoEditActivity) = with(activity) {
    videoPause()
    val cropArea = cropVideoView.cropArea
    viewModel.encoding(
        activity, btNext, encodingProgressView,
        cropArea.x, cropArea.y, cropArea.width, cropArea.height,
        leftProgress, rightProgress, encodeFile?.absolutePath ?: return@with
    )
}
