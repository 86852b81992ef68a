package cloud.ixmerio.sdk.shorts

/**
 * Player event names handed to the host's handler.
 */
internal enum class IxmeRioShortformPlayerEventCommand {
    VIDEO_MUTED,
}
