package cloud.ixmerio.sdk.editor.edit

/**
 * Playback news of the editor's crop video view for the editor screen: the end of the video
 * (onPlaybackStateEnded), a change of the left trim position and of the trim arrows' visibility.
 */
interface IxmeRioCropVideoViewListener {
    fun onDleftProgress(progress: Long)
    fun onLeftRightArrowHideStatusChanged(isHide: Boolean)
    fun onPlaybackStateEnded()
}
