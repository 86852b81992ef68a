package cloud.ixmerio.sdk.common.extension

/**
 * The image formats told apart by an image URL's file extension (see [getImageType]).
 */
enum class ImageType {
    PNG, JPEG, WEBP, SVG, UNKNOWN
}
