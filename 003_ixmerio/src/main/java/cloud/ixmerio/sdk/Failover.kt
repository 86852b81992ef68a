package cloud.ixmerio.sdk

import androidx.fragment.app.Fragment

/**
 * The sheet the legacy VideoView player slides over its video container when playback fails. It
 * keeps the activity and the host's handler it was given; it shows no view of its own.
 */
internal class Failover(private val activity: VideoViewActivity) : Fragment() {
    var ixmeRioHandler: IxmeRioHandler? = null
}
