package cloud.ixmerio.sdk.common.extension

/**
 * Image format told by a URL's file extension ([getImageType]); UNKNOWN when none matches.
 */
enum class ImageType {
    SVG,
    PNG,
    JPEG,
    WEBP,
    UNKNOWN
}
