package cloud.ixmerio.sdk.shorts

/**
 * Event names the SDK itself raises to the host's handler.
 */
internal object IxmeRioShortformEventCreator {
    const val CUSTOMER_EVENT_PREVIEW_DRAGGED = "PREVIEW_DRAGGED"
}
