/*
 * Lets a host activity pick a video from the system photo picker, then passes it through the video
 * editor, the cover picker and the uploader. Each stage is started from the success callback of
 * the stage before it. Every stage reads its settings from static companion fields, so the chained
 * setters must run before start. Results, events, errors and cancellation all go to the one static
 * handler. An atomic flag keeps the picker from being opened twice at the same time.
 */
package cloud.ixmerio.sdk.editor

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Entry point for selecting a video and routing it through the editor flow.
 */
@Keep
class IxmeRioShortformEditor(
    private val activity: ComponentActivity
) {
    /**
     * These fields are static and shared by every instance, so the last call to
     * setShortformEditorData or setHandler applies to every flow.
     */
    companion object {
        @JvmField
        var data = IxmeRioShortformEditorData()

        @JvmField
        var handler = IxmeRioShortformEditorHandler()

        /**
         * Key under which showVisualMedia registers its picker launcher in the activity's result
         * registry.
         */
        private const val KEY_IXMERIO_SHORTFORM_EDITOR_VISUAL_MEDIA = "key_ixmerio_shortform_editor_visual_media"

        const val CONST_UPLOAD_RESULT = "const_upload_result"  // 업로드 결과
    }
    /**
     * Holds true while the picker is open and is cleared only inside the picker's result callback.
     */
    private val visualMediaLock = AtomicBoolean(false)

    /**
     * The companion handler is read at the moment of each call, so a handler replaced during a
     * flow gets the callbacks that come after.
     */
    internal fun getHandler(): IxmeRioShortformEditorHandler {
        return handler
    }

    // 동영상 라이브러리 표시
    internal fun showVisualMedia() {
        // getAndSet returns the old value, so only the first caller after a reset gets through; a
        // second tap while the picker is open returns at once.
        if (visualMediaLock.getAndSet(true)) return   // 이미 실행 중이면 return

        // The callback gets the chosen Uri, or null when the picker is dismissed with no
        // selection.
        lateinit var pickMedia: ActivityResultLauncher<PickVisualMediaRequest>
        pickMedia = activity.activityResultRegistry.register(
            KEY_IXMERIO_SHORTFORM_EDITOR_VISUAL_MEDIA,
            androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()
        ) { uri: Uri? ->
            pickMedia.unregister()
            if (uri != null) {
                // The video editor is the first stage, and its success opens the cover picker on
                // top of the editor activity.
                val videoEditor = IxmeRioVideoEditor(activity).apply {
                    // This changes the shared static data object in place, so isCreatedShortform
                    // stays false for any later use of IxmeRioVideoEditor as well.
                    val videoEditorData = IxmeRioVideoEditor.data.apply {
                        isCreatedShortform = false
                    }
                    setData(videoEditorData)
                    setHandler(object : IxmeRioVideoEditorHandler() {
                        override fun onSuccess(videoEditorActivity: ComponentActivity, result: IxmeRioEditorResultData) {
                            super.onSuccess(videoEditorActivity, result)

                            // The cover picker is given the shortsId from the editor's result.
                            IxmeRioCoverPicker(videoEditorActivity).apply {
                                setData(IxmeRioCoverPicker.data.apply {
                                    this.shortsId = result.shortsId
                                })
                                setHandler(object : IxmeRioCoverPickerHandler() {
                                    override fun onSuccess(coverPickerActivity: ComponentActivity, result: IxmeRioEditorResultData) {
                                        super.onSuccess(coverPickerActivity, result)

                                        // The upload sends the cover picker's result, which hides
                                        // the editor's result of the same name inside this
                                        // callback.
                                        IxmeRioVideoUploader(coverPickerActivity).apply {
                                            setHandler(object : IxmeRioVideoUploaderHandler() {
                                                override fun onSuccess(videoUploaderActivity: ComponentActivity) {
                                                    super.onSuccess(videoUploaderActivity)
                                                    // The client gets the cover picker's result, and
                                                    // then both earlier activities are finished so the
                                                    // host is back on top.
                                                    this@IxmeRioShortformEditor.getHandler().onSuccess(videoUploaderActivity, result)
                                                    videoEditorActivity.finish()
                                                    coverPickerActivity.finish()
                                                }
                                            })
                                            start(result)
                                        }
                                    }
                                    override fun onEvent(context: Context, command: String, payload: Map<String, Any>) {
                                        super.onEvent(context, command, payload)
                                        this@IxmeRioShortformEditor.getHandler().onEvent(context, command, payload)
                                    }
                                    override fun onError(context: Context, error: IxmeRioCommonError) {
                                        super.onError(context, error)
                                        // When the error code is 9320, the flow skips the cover
                                        // and uploads the editor's result from the editor
                                        // activity; any other error goes to the client.
                                        if (error.code == 9320) {
                                            IxmeRioVideoUploader(videoEditorActivity).apply {
                                                setHandler(object : IxmeRioVideoUploaderHandler() {
                                                    override fun onSuccess(videoUploaderActivity: ComponentActivity) {
                                                        super.onSuccess(videoUploaderActivity)
                                                        this@IxmeRioShortformEditor.getHandler().onSuccess(videoUploaderActivity, result)
                                                        // Only the editor activity is finished here, because
                                                        // the cover picker already ended with the error.
                                                        videoEditorActivity.finish()
                                                    }
                                                })
                                                start(result)
                                            }
                                        } else {
                                            this@IxmeRioShortformEditor.getHandler().onError(context, error)
                                        }
                                    }
                                })
                                // The cover picker works from the local video file named in the
                                // editor's result.
                                start(IxmeRioCoverPickerLocalData(result.localVideoUri))
                            }
                        }
                        override fun onEvent(context: Context, command: String, payload: Map<String, Any>) {
                            super.onEvent(context, command, payload)
                            this@IxmeRioShortformEditor.getHandler().onEvent(context, command, payload)
                        }
                        override fun onError(context: Context, error: IxmeRioCommonError) {
                            super.onError(context, error)
                            this@IxmeRioShortformEditor.getHandler().onError(context, error)
                        }
                        override fun onCancel() {
                            super.onCancel()

                            // Cancelling the editor opens the picker again so another video can be
                            // chosen; the lock was already cleared after the first pick returned.
                            showVisualMedia()
                        }
                    })
                    start(IxmeRioEditorLocalData(uri))
                }
            } else {
                // A null Uri means the user left the picker without choosing, so the whole flow is
                // cancelled.
                getHandler().onCancel()
            }
            // 다시 호출가능하도록 설정
            visualMediaLock.set(false)
        }
        // The picker is limited to videos, and the callback above runs once, whether the user
        // picks a video or dismisses the picker.
        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
    }

    /**
     * Provides optional image editor configuration.
     */
    fun setImageEditorData(data: IxmeRioImageEditorData): IxmeRioShortformEditor {
        // Like the setters below, this writes a static field shared by all instances, and it
        // affects only the stages started after the call.
        IxmeRioImageEditor.data = data
        return this@IxmeRioShortformEditor
    }

    /**
     * Provides video editor data.
     */
    fun setVideoEditorData(data: IxmeRioVideoEditorData): IxmeRioShortformEditor {
        IxmeRioVideoEditor.data = data
        return this@IxmeRioShortformEditor
    }

    /**
     * Customization for the video editor.
     */
    fun setVideoEditorCustomize(data: IxmeRioVideoEditorCustomizeData): IxmeRioShortformEditor {
        IxmeRioVideoEditor.customizeData = data
        return this@IxmeRioShortformEditor
    }

    fun setCoverPickerData(data: IxmeRioCoverPickerData): IxmeRioShortformEditor {
        IxmeRioCoverPicker.data = data
        return this@IxmeRioShortformEditor
    }

    fun setCoverPickerCustomize(data: IxmeRioCoverPickerCustomizeData): IxmeRioShortformEditor {
        IxmeRioCoverPicker.customizeData = data
        return this@IxmeRioShortformEditor
    }

    fun setVideoUploaderData(data: IxmeRioVideoUploaderData): IxmeRioShortformEditor {
        IxmeRioVideoUploader.data = data
        return this@IxmeRioShortformEditor
    }

    /**
     * Stores the shortform editor configuration for later use.
     */
    fun setShortformEditorData(data: IxmeRioShortformEditorData): IxmeRioShortformEditor {
        IxmeRioShortformEditor.data = data
        return this@IxmeRioShortformEditor
    }

    /**
     * Registers a new handler, replacing the previous callbacks.
     */
    fun setHandler(handler: IxmeRioShortformEditorHandler): IxmeRioShortformEditor {
        // getHandler reads this field, so every callback of a running flow goes to the handler set
        // most recently.
        IxmeRioShortformEditor.handler = handler
        return this@IxmeRioShortformEditor
    }

    /**
     * Launches the media picker and begins the editor flow.
     */
    fun start() {
        // The only guard against starting twice is the lock in showVisualMedia.
        showVisualMedia()
    }
}
