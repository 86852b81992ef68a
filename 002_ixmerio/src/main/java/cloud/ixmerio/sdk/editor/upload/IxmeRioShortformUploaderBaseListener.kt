package cloud.ixmerio.sdk.editor.upload

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

/**
 * What the UGC upload page's bridge reports to its screen: a preview request, the finished upload,
 * the page's close and its network errors.
 */
interface IxmeRioShortformUploaderBaseListener {
    fun onPlayVideoPreview(ixmeRioShortformData: IxmeRioShortformData?)
    fun onSuccess()
    fun onClose()
    fun onError(error: IxmeRioCommonError)
}

/**
 * The content bridge adds the page's requests to edit a video and to change a cover.
 */
interface IxmeRioShortformUploadContentWebBridgeListener : IxmeRioShortformUploaderBaseListener {
    fun onOpenVideoEditor(messenger: IxmeRioShortformUploaderMessenger)
    fun onOpenCoverPicker(ixmeRioShortformData: IxmeRioShortformData?)
}
