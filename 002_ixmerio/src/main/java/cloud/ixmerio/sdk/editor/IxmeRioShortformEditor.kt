/*
 * Runs the flow for adding a shortform. start opens the uploader with the uploader data held on
 * IxmeRioShortformUploader, and routes its callbacks to the handler stored in the companion. When
 * the uploader asks for the video editor, a video-only media picker opens. A picked video goes to
 * the video editor. The editor's success opens the cover picker, and the cover picker's success
 * passes the shortsId to the uploader's messenger. Every setter writes class-level state on
 * another class, not on this instance, so settings must be made before start and are shared by all
 * editors.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context

import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.editor.dialog.IxmeRioShortformPreviewDialog
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderData
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderHandler
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploaderMessenger
import cloud.ixmerio.sdk.network.request.IxmeRioShortformStatus
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 숏폼 컨텐츠 편집기 기능을 사용하는 객체입니다.
 * @param activity ShortformEditor 를 사용하려는 호출부의 Activity 입니다.
 */
@Keep
class IxmeRioShortformEditor(private val activity: ComponentActivity) {
    private val videoEditorLock = AtomicBoolean(false)

    /**
     * Each override calls super first and then forwards to getHandler(), so the companion handler
     * is read when the callback runs, not when the uploader is built.
     */
    private fun showAddShortform() {
        IxmeRioShortformUploader(activity)
            .setData(data = IxmeRioShortformUploader.data)
            .setHandler(handler = object: IxmeRioShortformUploaderHandler(){
                override fun onEvent(context:Context, command: String, payload: Map<String, Any>) {
                    super.onEvent(context, command, payload)
                    // The payload map is dropped; the shared handler receives only the context and
                    // the command.
                    getHandler().onEvent(context, command)
                }
                override fun onError(context:Context, error: IxmeRioCommonError) {
                    super.onError(context, error)
                    getHandler().onError(context, error)
                }

                override fun onCancel() {
                    super.onCancel()
                    getHandler().onCancel()
                }

                override fun onSuccess(uploaderActivity: ComponentActivity) {
                    super.onSuccess(uploaderActivity)
                    getHandler().onSuccess(uploaderActivity)
                }

                override fun onOpenVideoEditor(
                    uploaderActivity: ComponentActivity,
                    messenger: IxmeRioShortformUploaderMessenger
                ) {
                    super.onOpenVideoEditor(uploaderActivity, messenger)
                    // The picker is registered on the uploader activity's registry under a fixed
                    // key and launched at once. Its callback receives null when the user leaves
                    // without choosing a video.
                    uploaderActivity.activityResultRegistry.register(KEY_IXMERIO_SHORTFORM_EDITOR_VISUAL_MEDIA, ActivityResultContracts.PickVisualMedia()) { uri ->

                        if (uri != null) {
                            // The editor data is read from IxmeRioVideoEditor.data and marked as a
                            // created shortform with CLOSED status before it is passed to setData.
                            val videoEditor = IxmeRioVideoEditor(uploaderActivity)
                            val videoEditorData = IxmeRioVideoEditor.data
                            videoEditorData.isCreatedShortform = true
                            videoEditorData.shortformStatus = IxmeRioShortformStatus.CLOSED
                            videoEditor.setData(data = videoEditorData)
                                .setHandler(object: IxmeRioVideoEditorHandler(){
                                    override fun onSuccess(
                                        videoEditorActivity: ComponentActivity,
                                        result: IxmeRioEditorResultData
                                    ) {
                                        super.onSuccess(
                                            videoEditorActivity,
                                            result
                                        )
                                        // The video editor activity is finished before the cover
                                        // picker opens. The cover picker is still built on that
                                        // activity and gets the editor's local video URI as its
                                        // source.
                                        videoEditorActivity.finish()
                                        val coverPicker = IxmeRioCoverPicker(videoEditorActivity)
                                        val coverPickerData = IxmeRioCoverPicker.data
                                        coverPickerData.shortsId = result.shortsId
                                        coverPicker.setData(data = coverPickerData)
                                            .setHandler(object: IxmeRioCoverPickerHandler(){
                                                override fun onSuccess(
                                                    coverPickerActivity: ComponentActivity,
                                                    result: IxmeRioEditorResultData
                                                ) {
                                                    super.onSuccess(
                                                        coverPickerActivity,
                                                        result
                                                    )
                                                    videoEditorActivity.finish()
                                                    coverPickerActivity.finish()
                                                    // Upload only happens when the cover picker returns
                                                    // a shortsId. A null id ends the flow without
                                                    // calling the messenger or any handler method.
                                                    result.shortsId?.let {
                                                        messenger.upload(shortsId = it)
                                                    }
                                                }

                                                // Cover picker errors reach the shared handler.
                                                // Other cover picker events use only the base
                                                // IxmeRioCoverPickerHandler behaviour.
                                                override fun onError(
                                                    context: Context,
                                                    error: IxmeRioCommonError
                                                ) {
                                                    super.onError(context, error)
                                                    getHandler().onError(context, error)
                                                }

                                            })
                                            .start(IxmeRioCoverPickerLocalData(localVideoUri = result.localVideoUri))
                                    }

                                    // Video editor errors are forwarded the same way. No onCancel
                                    // override exists here, so a cancelled edit does not reach the
                                    // shared handler.
                                    override fun onError(
                                        context: Context,
                                        error: IxmeRioCommonError
                                    ) {
                                        super.onError(context, error)
                                        getHandler().onError(context, error)
                                    }
                                })
                                .start(IxmeRioEditorLocalData(uri = uri))
                        }
                        // This runs whether or not a video was picked, so a cancelled pick also
                        // clears the flag.
                        videoEditorLock.set(false)
                    }
                        .launch(PickVisualMediaRequest(mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly))
                }

                // This path serves an existing shortform, so the cover picker receives its remote
                // video URL instead of a freshly edited local file.
                override fun onOpenCoverPicker(
                    uploaderActivity: ComponentActivity,
                    data: IxmeRioShortformData
                ) {
                    super.onOpenCoverPicker(uploaderActivity, data)
                    showCoverPicker(uploaderActivity, data)
                }

                override fun onPlayPreview(
                    uploaderActivity: ComponentActivity,
                    data: IxmeRioShortformData
                ) {
                    super.onPlayPreview(uploaderActivity, data)
                    showPreviewDialog(uploaderActivity, data)
                }
            })
            .start()
    }

    private fun showCoverPicker(activity: ComponentActivity, ixmeRioShortformData: IxmeRioShortformData) {
        // No handler is set here, so this cover picker reports only to whatever handler
        // IxmeRioCoverPicker already holds.
        IxmeRioCoverPicker(activity)
            .setData(data = IxmeRioCoverPicker.data.apply {
                // The shortsId is written into the IxmeRioCoverPicker.data object before it is
                // passed to setData.
                shortsId = ixmeRioShortformData.shortsId
            })
            .start(IxmeRioCoverPickerUrlData(ixmeRioShortformData.cards?.firstOrNull()?.toNormal()?.originVideoUrl))
    }

    private fun showPreviewDialog(activity: ComponentActivity, ixmeRioShortformData: IxmeRioShortformData?) {
        IxmeRioShortformPreviewDialog(
            activity,
            activity,
            ixmeRioShortformData?.cards?.firstOrNull()?.toNormal()?.originVideoUrl ?: ""
        ).show()
    }

    /**
     * 이미지를 숏폼 컨텐츠로 사용할 때, 비디오 에디터에 필요한 설정값입니다.
     */
    fun setImageEditorData(data: IxmeRioImageEditorData): IxmeRioShortformEditor {
        // This writes to IxmeRioImageEditor's class-level data, so the value outlives this editor
        // and applies to every later image edit.
        IxmeRioImageEditor.data = data
        return this
    }

    /**
     * 지정된 비디오를 랜더하는 비디오 에디터에 필요한 설정값입니다.
     */
    fun setVideoEditorData(data: IxmeRioVideoEditorData): IxmeRioShortformEditor {
        // This data is also the object the video-pick callback reads and marks as a CLOSED created
        // shortform.
        IxmeRioVideoEditor.data = data
        return this
    }

    /**
     * 비디오 에디터에 필요한 커스터마이징 설정값입니다.
     */
    fun setVideoEditorCustomize(data: IxmeRioVideoEditorCustomizeData): IxmeRioShortformEditor {
        IxmeRioVideoEditor.customizeData = data
        return this
    }

    /**
     * 커버 픽커에 필요한 설정값입니다.
     */
    fun setCoverPickerData(data: IxmeRioCoverPickerData): IxmeRioShortformEditor {
        // The cover picker reads this data in both the post-edit flow and showCoverPicker. Both
        // paths overwrite its shortsId before use.
        IxmeRioCoverPicker.data = data
        return this
    }

    /**
     * 커버 픽커에 필요한 커스터마이징 설정값입니다.
     */
    fun setCoverPickerCustomize(data: IxmeRioCoverPickerCustomizeData): IxmeRioShortformEditor {
        IxmeRioCoverPicker.customizeData = data
        return this
    }

    /**
     * 업로더에 필요한 설정값입니다.
     */
    fun setShortformUploaderData(data: IxmeRioShortformUploaderData): IxmeRioShortformEditor {
        // showAddShortform passes this stored value to the uploader when start runs.
        IxmeRioShortformUploader.data = data
        return this
    }

    /**
     * 콘텐츠 업로드에 필요한  콜백함수 등 설정값을 제어할 수 있는 적용자 정의 핸들러입니다.
     */
    fun setHandler(handler: IxmeRioShortformEditorHandler): IxmeRioShortformEditor {
        // This replaces the companion handler for all instances. Because callbacks look it up when
        // they fire, a replacement also affects a flow already in progress.
        IxmeRioShortformEditor.handler = handler
        return this
    }

    /**
     * 현재 설정된 설정값을 토대로 ShortformEditor 를 시작합니다.
     * 콜백함수를 통해 성공과 실패 처리를 할 수 있습니다.
     */
    fun start() {
        // Nothing is checked before the flow opens, so any setters must be called before this.
        showAddShortform()
    }

    /**
     * Returns the companion handler, which is the same for every IxmeRioShortformEditor instance.
     */
    internal fun getHandler(): IxmeRioShortformEditorHandler {
        return handler
    }

    companion object {
        /**
         * The fixed registry key means each video-editor request registers under the same name.
         */
        private const val KEY_IXMERIO_SHORTFORM_EDITOR_VISUAL_MEDIA = "key_ixmerio_shortform_editor_visual_media"
        const val CONST_UPLOAD_RESULT = "const_upload_result"
        @JvmField
        var handler: IxmeRioShortformEditorHandler = IxmeRioShortformEditorHandler()

    }
}
