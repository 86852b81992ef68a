package cloud.ixmerio.sdk.ui

/**
 * The second-generation player's name of the player's poster background (the web view that shows
 * the poster image behind the video).
 */
typealias IxmeRioPlayerBackgroundWebView = IxmeRioWebViewPosterImageView
