package cloud.ixmerio.sdk.network

/**
 * The player's live-campaign API (IxmeRioPlayerService) under the name the streamer's view model uses.
 */
internal typealias IxmeRioNetworkPlayerService = IxmeRioPlayerService

internal typealias IxmeRioNetworkPlayerServiceImpl = IxmeRioPlayerServiceImpl
