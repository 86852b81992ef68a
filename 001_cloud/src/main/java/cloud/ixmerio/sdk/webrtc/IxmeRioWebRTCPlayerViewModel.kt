/*
 * Turns a closet URL into a master live URL by calling the player service, then posts the result
 * to one of two LiveData streams. One stream is for starting playback and one is for switching.
 * Both paths use the same service call and differ only in which stream they update. If the call
 * fails or returns no URL, neither stream is updated.
 */
package cloud.ixmerio.sdk.webrtc

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerService
import kotlinx.coroutines.launch

internal class IxmeRioWebRTCPlayerViewModel(
    lifecycle: Lifecycle,
    private val playerService: IxmeRioNetworkPlayerService
) : IxmeRioBaseViewModel(lifecycle) {
    private val _playWebrtcClosetLiveData = MutableLiveData<String>()
    val playWebrtcClosetLiveData: MutableLiveData<String>
        get() = _playWebrtcClosetLiveData

    private val _changeWebrtcClosetLiveData = MutableLiveData<String>()
    val changeWebrtcClosetLiveData: MutableLiveData<String>
        get() = _changeWebrtcClosetLiveData

    fun playWebrtcCloset(url: String) {
        viewModelScope.launch {
           // runCatching turns any thrown exception into null. A null result or a missing
           // masterLiveUrl ends the coroutine without posting anything.
           val liveUrl = runCatching { playerService.webrtcCloset(url) }
                .getOrNull()?.masterLiveUrl ?: return@launch
            _playWebrtcClosetLiveData.value = liveUrl
        }
    }

    /**
     * This does the same lookup as playWebrtcCloset, but the result goes to the change stream so
     * observers can tell a switch from a first play.
     */
    fun changeWebrtcCloset(url: String) {
        viewModelScope.launch {
            val changedUrl = runCatching { playerService.webrtcCloset(url) }
                .getOrNull()?.masterLiveUrl ?: return@launch
            _changeWebrtcClosetLiveData.value = changedUrl
        }
    }
}
