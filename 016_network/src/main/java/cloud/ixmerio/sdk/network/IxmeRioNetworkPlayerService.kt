package cloud.ixmerio.sdk.network

/**
 * The second-generation player's name of the player's live API (IxmeRioPlayerService).
 */
internal typealias IxmeRioNetworkPlayerService = IxmeRioPlayerService
internal typealias IxmeRioNetworkPlayerServiceImpl = IxmeRioPlayerServiceImpl
