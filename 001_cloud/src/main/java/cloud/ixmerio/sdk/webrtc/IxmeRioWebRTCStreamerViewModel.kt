/*
 * Runs the streamer side of a WebRTC streaming session against the network services and reports
 * each outcome through LiveData or optional callbacks. init loads the streaming config and
 * setUserDevice registers the device. ready then calls the ready endpoint, retrying when needed,
 * and the caller passes an accepted response back through readySuccess. That stored response is
 * the shared state that startStream, stopStream and statusStream need: each of them returns
 * silently while it is unset. startCampaign and endCampaign report the campaign's boundaries, and
 * readyJob keeps only one ready loop alive at a time.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.errorIxmeRioLog
import cloud.ixmerio.sdk.common.utils.IxmeRioBaseViewModel
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtil
import cloud.ixmerio.sdk.network.IxmeRioNetwork
import cloud.ixmerio.sdk.network.IxmeRioNetworkPlayerService
import cloud.ixmerio.sdk.network.IxmeRioNetworkStreamerService
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerDropRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerEndCampaignRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerProtocol
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerReadyRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerStartCampaignRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerStatusRequest
import cloud.ixmerio.sdk.network.request.IxmeRioStreamerUserDeviceRequest
import cloud.ixmerio.sdk.network.response.IxmeRioCampaignStatus
import cloud.ixmerio.sdk.network.response.IxmeRioStreamerReadyResponse
import cloud.ixmerio.sdk.network.response.IxmeRioStreamerStatusResponse
import cloud.ixmerio.sdk.streamer.IxmeRioStreamer
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * campaignKey may be null and is forwarded unchanged to every request that takes it.
 */
class IxmeRioWebRTCStreamerViewModel internal constructor(
    lifecycle: Lifecycle,
    private val campaignKey : String?,
    private val playerService: IxmeRioNetworkPlayerService,
    private val streamerService: IxmeRioNetworkStreamerService,
    private val preference: IxmeRioPreferencesUtil
) : IxmeRioBaseViewModel(lifecycle) {

    /**
     * Set to false when init begins and to true once the config fetch has finished, whatever its
     * outcome.
     */
    private val _isInitLiveData = MutableLiveData<Boolean>()
    /**
     * Written only by readySuccess. Its value is what the stream reporting methods read as their
     * precondition.
     */
    private val _readyResponseLiveData = MutableLiveData<IxmeRioStreamerReadyResponse>()
    /**
     * Receives a ready response whose isSuccessful is false, so the UI can show it.
     * _readyFailedLiveData is always set in the same step.
     */
    private val _readyAlertLiveData = MutableLiveData<IxmeRioStreamerReadyResponse>()
    private val _statusLiveData = MutableLiveData<IxmeRioStreamerStatusResponse>()
    /**
     * Set to true only after the third consecutive non-IxmeRioCommonError failure in ready.
     */
    private val _readyRetryLiveData = MutableLiveData<Boolean>()
    /**
     * Only ever set to true in this class, by every terminal failure path of ready, by readyFailed
     * and by readyCancel.
     */
    private val _readyFailedLiveData = MutableLiveData<Boolean>()
    private val _readyProcessLiveData = MutableLiveData<IxmeRioStreamerReadyResponse>()
    private val _errorLiveData = MutableLiveData<IxmeRioCommonError>()

    /**
     * Holds the current ready loop so that a new ready call or readyCancel can cancel it.
     */
    private var readyJob : Job? = null

    /**
     * The access key is read on each request rather than cached, so every call uses whatever
     * IxmeRioCommon holds at that moment.
     */
    private fun getAccessKey() = IxmeRioCommon.getAccessKey()

    val isInitLiveData: LiveData<Boolean>
        get() = _isInitLiveData
    val readyResponseLiveData: LiveData<IxmeRioStreamerReadyResponse>
        get() = _readyResponseLiveData
    val readyAlertLiveData: LiveData<IxmeRioStreamerReadyResponse>
        get() = _readyAlertLiveData
    val statusLiveData: LiveData<IxmeRioStreamerStatusResponse>
        get() = _statusLiveData
    val readyRetryLiveData: LiveData<Boolean>
        get() = _readyRetryLiveData
    val readyFailedLiveData: LiveData<Boolean>
        get() = _readyFailedLiveData
    val readyProcessLiveData: LiveData<IxmeRioStreamerReadyResponse>
        get() = _readyProcessLiveData
    val errorLiveData: LiveData<IxmeRioCommonError>
        get() = _errorLiveData

    /**
     * Builds the status payload shared by startStream, stopStream and statusStream. Missing
     * transport values become "0", except for the fields noted below.
     */
    private fun getIxmeRioStreamerStatusRequest(deviceId : String, readyResponse : IxmeRioStreamerReadyResponse, transportData: IxmeRioWebRTCStatusData?) : IxmeRioStreamerStatusRequest{
        return IxmeRioStreamerStatusRequest(
            streamURL = readyResponse.streamUrl,
            streamKey = readyResponse.streamKey,
            videoResolution = "${transportData?.width ?: 720}x${transportData?.height ?: 1080}",
            videoBitrate = "${(IxmeRioNetwork.getStreamingConfig()?.videoStartBitrate ?: 3000) * 1000}",
            deviceID = deviceId,
            fps = "${transportData?.fps ?: 0}",
            videoBps = "${transportData?.videoBps ?: 0}",
            audioBps = "${transportData?.audioBps ?: 0}",
            availableOutgoingBitrate = "${transportData?.availableOutgoingBitrate?.toInt() ?: 0}",
            roundTripTime = "${transportData?.roundTripTime ?: 0}",
            jitter = "${transportData?.jitter ?: 0}",
            packetsSent = "${transportData?.packetsSent ?: 0}",
            packetLost = "${transportData?.packetsLost ?: 0}",
            bytesSent = "${transportData?.bytesSent ?: 0}",
            framesEncoded = "${transportData?.framesEncoded ?: 0}",
            nackCount = "${transportData?.nackCount ?: 0}",
            pliCount = "${transportData?.pliCount ?: 0}",
            firCount = "${transportData?.firCount ?: 0}",
            width = "${transportData?.width ?: 0}",
            height = "${transportData?.height ?: 0}",
            framesPerSecond = "${transportData?.fps ?: 0}",
            candidateType = transportData?.candidateType,
            networkType = transportData?.networkType.toString(),
            streamingProtocol = transportData?.protocol,
            currentRoundTripTime = "${transportData?.currentRoundTripTime ?: 0}",
            verbose = transportData?.verbose
        )
    }

    /**
     * Callers observe isInitLiveData rather than a return value, because the work runs in a
     * coroutine.
     */
    fun init() {
        viewModelScope.launch {
            _isInitLiveData.value = false
            runCatching {
                // runCatching swallows any failure, so the flag below still becomes true even if
                // no config was fetched.
                IxmeRioNetwork.getSafeStreamingConfig(campaignKey)
            }
            // 불충분 조건이라고해도 일단 true 처리
            _isInitLiveData.value = true
        }

    }

    /**
     * Sends device and locale details together with Build.MODEL, the OS release and the default
     * timezone id. The caller gets no result, because failures are only logged.
     */
    fun setUserDevice(appVersion : String?, deviceId : String, locale : String?, country : String?, network : String?, networkBrand : String?) {
        viewModelScope.launch {
            try {
                streamerService.userDevice(
                    accessKey = getAccessKey(),
                    IxmeRioStreamerUserDeviceRequest(
                        appInfo = appVersion,
                        countryCode = country,
                        deviceModel = Build.MODEL,
                        deviceUid = deviceId,
                        language = locale,
                        networkCarrierCode = network,
                        networkCarrierName = networkBrand,
                        os = "a",
                        osVersion = Build.VERSION.RELEASE,
                        sdkVersion = "0.0.1",
                        timezone = TimeZone.getDefault()?.id
                    )
                )
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    fun getCampaignStatus(successCallback: (IxmeRioCampaignStatus)-> Unit, errorCallback:((Exception)->Unit)? = null){
        viewModelScope.launch {
            try {
                val response = playerService.live(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey
                )

                // If campaignStatus is null, the NullPointerException from !! lands in the catch
                // below. It reaches only errorCallback, since it is not an IxmeRioCommonError.
                successCallback(response.campaignStatus!!)
            } catch(e : Exception){
                // The callback receives every failure. A IxmeRioCommonError is additionally
                // posted to errorLiveData, so both paths fire for it.
                errorCallback?.invoke(e)
                if (e is IxmeRioCommonError) {
                    _errorLiveData.value = e
                }
            }
        }
    }


    /**
     * ready never writes readyResponseLiveData itself. An accepted response goes to
     * successCallback or to readyProcessLiveData, and the caller must then call readySuccess so
     * that the stream reporting methods can run.
     */
    fun ready(deviceId: String, successCallback: ((IxmeRioStreamerReadyResponse)->Unit)? = null, errorCallback: ((Exception)->Unit)? = null){
        // Cancels any loop still running, so an older attempt cannot post results after a newer
        // call.
        readyJob?.cancel()
        readyJob = viewModelScope.launch {
            // Up to three attempts (i = 0, 1, 2). Only exceptions that are not IxmeRioCommonError
            // are retried, with 1000 ms between attempts, so the worst case waits about 2 s before
            // giving up.
            for(i in 0..2){
                try {
                    val response = streamerService.ready(
                        accessKey = getAccessKey(),
                        campaignKey = campaignKey,
                        protocol = IxmeRioStreamerProtocol.RTC,
                        ixmeRioStreamerReadyRequest = IxmeRioStreamerReadyRequest(
                            deviceId = deviceId,
                            isReconnect = i > 0,
                            videoResolution = "720x1080",
                            videoBitrate = "${(IxmeRioNetwork.getStreamingConfig()?.videoStartBitrate ?: 3000) * 1000}"
                        )
                    )
                    // A response that arrives, accepted or not, ends the loop at once. Only thrown
                    // exceptions lead to another attempt.
                    if(response.isSuccessful){
                        // When successCallback is given, readyProcessLiveData is left untouched.
                        if (successCallback != null)
                            successCallback(response)
                        else
                            _readyProcessLiveData.value = response
                    } else {
                        // A rejected response is never passed to errorCallback. It goes only to
                        // the LiveData pair.
                        _readyAlertLiveData.value = response
                        _readyFailedLiveData.value = true
                    }
                    return@launch
                } catch (e: Exception) {
                    // Rethrowing lets a cancel from readyCancel or a newer ready call stop the
                    // loop without reporting a failure.
                    if (e is CancellationException) throw e
                    // When errorCallback is given, the first exception of any type ends the loop,
                    // so no retry or LiveData update happens.
                    if (errorCallback != null) {
                        errorCallback(e)
                        return@launch
                    }
                    // Errors of this type are treated as final and are never retried.
                    if (e is IxmeRioCommonError) {
                        _errorLiveData.value = e
                        _readyFailedLiveData.value = true
                        return@launch
                    } else {
                        // i == 2 is the last pass. For example, three network exceptions in a row
                        // give two 1000 ms waits, then the retry and failed flags are set.
                        if(i == 2){
                            _readyRetryLiveData.value = true
                            _readyFailedLiveData.value = true
                            return@launch
                        } else {
                            delay(1000)
                        }
                    }
                }
            }
        }
    }

    /**
     * readyProgress, readySuccess and readyFailed let the caller post ready outcomes, for instance
     * from the successCallback path.
     */
    fun readyProgress(response: IxmeRioStreamerReadyResponse){
        _readyProcessLiveData.value = response
    }
    fun readySuccess(response: IxmeRioStreamerReadyResponse) {
        _readyResponseLiveData.value = response
    }
    fun readyFailed(){
        _readyFailedLiveData.value = true
    }

    /**
     * Failure is signalled only if a loop was actually running. Cancelling a finished loop leaves
     * every LiveData as it was.
     */
    fun readyCancel(){
        if(readyJob?.isActive == true) {
            readyJob?.cancel()
            readyFailed()
        }
    }

    /**
     * isRehearsal is forwarded to the service unchanged. Failures are only logged, so the UI is
     * not notified.
     */
    fun startStream(deviceId: String, isRehearsal : Boolean, transportData: IxmeRioWebRTCStatusData?) {
        // Nothing is sent until readySuccess has stored a response, because the stream URL and key
        // come from it.
        val response = readyResponseLiveData.value ?: return
        viewModelScope.launch {
            try {
                streamerService.startStream(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey,
                    isRehearsal = isRehearsal,
                    ixmeRioStreamerStatusRequest = getIxmeRioStreamerStatusRequest(deviceId, response, transportData)
                )
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    /**
     * isUserCanceled goes to the service as canceled. As with startStream, failures are only
     * logged.
     */
    fun stopStream(deviceId: String, isUserCanceled : Boolean, transportData: IxmeRioWebRTCStatusData?) {
        val response = readyResponseLiveData.value ?: return
        viewModelScope.launch {
            try {
                streamerService.stopStream(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey,
                    canceled = isUserCanceled,
                    ixmeRioStreamerStatusRequest = getIxmeRioStreamerStatusRequest(deviceId, response, transportData)
                )
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    /**
     * Each successful call replaces statusLiveData with the newest server reply. A failed call
     * keeps the previous value.
     */
    fun statusStream(deviceId: String, transportData: IxmeRioWebRTCStatusData?) {
        val readyResponse = readyResponseLiveData.value ?: return
        viewModelScope.launch {
            try {
                _statusLiveData.value = streamerService.status(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey,
                    ixmeRioStreamerStatusRequest = getIxmeRioStreamerStatusRequest(deviceId, readyResponse, transportData)
                )
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }

    /**
     * Releases the device and then starts a fresh ready loop with no callbacks, so its results
     * arrive only through LiveData.
     */
    fun dropAndReady(deviceId: String){
        viewModelScope.launch {
            try {
                streamerService.drop(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey,
                    ixmeRioStreamerDropRequest = IxmeRioStreamerDropRequest(
                        deviceId = deviceId
                    )
                )
                // ready runs only after the drop succeeds, with a 1000 ms gap between them. If
                // drop throws, ready is skipped.
                delay(1000)
                ready(deviceId)
            } catch (e: Exception) {
                errorIxmeRioLog(e)
            }
        }
    }


    /**
     * startedAt is the device clock in epoch milliseconds when the request is built.
     */
    fun startCampaign(
        context: Context,
        deviceId : String,
        isRehearsal : Boolean,
        successCallback: (()->Unit)? = null,
    ){
        // This scope has its own job, so it is not cancelled together with viewModelScope. The
        // request runs on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                streamerService.startCampaign(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey,
                    ixmeRioStreamerStartCampaignRequest = IxmeRioStreamerStartCampaignRequest(
                        deviceId = deviceId,
                        isRehearsal = isRehearsal,
                        startedAt = System.currentTimeMillis()
                    )
                )
                successCallback?.invoke()
            } catch(e : Exception){
                // Only IxmeRioCommonError reaches the streamer handler. Every exception,
                // including that one, is also logged.
                if(e is IxmeRioCommonError)
                    IxmeRioStreamer.getHandler().onError(context, e)
                errorIxmeRioLog(e)
            }
        }
    }


    /**
     * endAfterMillis defaults to 0, and showViewersWhileEnding is sent under the field name
     * visibleViewers.
     */
    fun endCampaign(
        context: Context,
        endAfterMillis: Long = 0,
        allowJoinWhileEnding : Boolean = true,
        showViewersWhileEnding : Boolean = true,
        successCallback: (()->Unit)? = null,
    ){
        // This uses the same detached main-dispatcher scope as startCampaign, so it does not
        // depend on viewModelScope.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                streamerService.endCampaign(
                    accessKey = getAccessKey(),
                    campaignKey = campaignKey,
                    ixmeRioStreamerEndCampaignRequest = IxmeRioStreamerEndCampaignRequest(
                        endAfterMillis = endAfterMillis,
                        allowJoinWhileEnding = allowJoinWhileEnding,
                        visibleViewers = showViewersWhileEnding
                    )
                )
                successCallback?.invoke()
            }catch(e : Exception){
                // As in startCampaign, only IxmeRioCommonError reaches the streamer handler, and
                // every exception is logged.
                if(e is IxmeRioCommonError)
                    IxmeRioStreamer.getHandler().onError(context, e)
                errorIxmeRioLog(e)
            }
        }
    }
}
