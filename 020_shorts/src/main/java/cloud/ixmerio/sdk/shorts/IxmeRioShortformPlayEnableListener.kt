/*
 * Two callbacks through which video playback is allowed or stopped.
 */
package cloud.ixmerio.sdk.shorts

interface IxmeRioShortformPlayEnableListener {
    fun enablePlayVideos()
    fun disablePlayVideos()
}
