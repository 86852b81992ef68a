package cloud.ixmerio.sdk.editor.upload

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import kotlinx.coroutines.launch

/**
 * Finds the UGC upload page's address (the remote config's sdk.ugcUrl) for the uploader screen;
 * a failure, or a config without it, goes to error.
 */
internal class IxmeRioShortformUploaderViewModel(lifecycle: Lifecycle) : IxmeRioBaseViewModel(lifecycle) {
    private val _baseUrl = MutableLiveData<String>()
    private val _error = MutableLiveData<Throwable>()
    val baseUrl: LiveData<String> get() = _baseUrl
    val error: LiveData<Throwable> get() = _error

    init {
        viewModelScope.launch {
            try {
                _baseUrl.value = IxmeRioNetwork.getSafeShortsConfig().sdk?.ugcUrl
                    ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_CONFIG)
            } catch (e: Exception) {
                _error.value = e
            }
        }
    }
}
