package cloud.ixmerio.sdk.editor.upload

/**
 * Given with onOpenVideoEditor: once the host has uploaded the edited video, upload(shortId) shows
 * that shortform's edit page on the UGC page.
 */
interface IxmeRioShortformUploaderMessenger {
    fun upload(shortId: String)
}
