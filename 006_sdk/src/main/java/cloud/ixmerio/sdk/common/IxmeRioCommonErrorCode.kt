package cloud.ixmerio.sdk.common

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Error codes for IxmeRio
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class IxmeRioCommonErrorCode {

    /**
     * These are plain Int constants, so nothing checks that they are unique and each value must
     * stay distinct. Ranges group causes: 9000s missing setup, 9300s encoding and media, 9500s
     * unsupported features, 9800 playback, 9900s network and parsing, 10000 anything else.
     */
    companion object {

        //access key undefined error
        const val NOT_INITIALIZED_ACCESS_KEY : Int = 9000

        //share url undefined error
        const val NOT_INITIALIZED_SHARE_URL : Int = 9001

        //config undefined error
        const val NOT_INITIALIZED_CONFIG : Int = 9002

        //campaign key undefined error
        const val NOT_INITIALIZED_CAMPAIGN_KEY : Int = 9003

        //component activity error
        const val REQUIRED_COMPONENT_ACTIVITY : Int = 9050

        //fail to encoding error
        const val FAILED_ENCODING : Int = 9300

        //fail to encoding video error
        const val FAILED_VIDEO_ENCODING : Int = 9301

        //fail to encoding cover error
        const val FAILED_COVER_ENCODING : Int = 9302

        //video removed error
        const val REMOVED_VIDEO : Int = 9310

        //no thumbnail
        const val WITHOUT_THUMBNAIL : Int = 9320

        //unsupported media
        const val UNSUPPORTED_MEDIA : Int = 9501

        //unsupported os pip mode
        const val UNSUPPORTED_OS_PIP_MODE : Int = 9500

        //fail to play error
        const val FAILED_PLAYER : Int = 9800

        //fail to connect error
        const val FAILED_NETWORK : Int = 9900

        //cannot parse json error
        const val FAILED_JSON_PARSING : Int = 9901

        //response without the expected data
        const val INVALID_NETWORK_RESPONSE : Int = 9902

        //fail to fetch data
        const val FAILED_FETCH_DATA : Int = 9903

        //none standard error
        const val UNEXPECTED_ERROR : Int = 10000
    }
}
