/*
 * onCreate sets up the SDK first, before any button exists, then builds one column of buttons,
 * each starting one SDK flow. The editor is created up front and its button only calls start.
 * buttons keeps each button under its label, in the order they were created.
 */
package cloud.ixmerio.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import cloud.ixmerio.sdk.IxmeRio
import cloud.ixmerio.sdk.IxmeRioPlayerData
import cloud.ixmerio.sdk.IxmeRioPlayerHandler
import cloud.ixmerio.sdk.IxmeRioPreviewData
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import cloud.ixmerio.sdk.editor.IxmeRioEditorResultData
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditor
import cloud.ixmerio.sdk.editor.IxmeRioShortformEditorHandler
import cloud.ixmerio.sdk.editor.upload.IxmeRioShortformUploader
import cloud.ixmerio.sdk.player.IxmeRioPlayer
import cloud.ixmerio.sdk.shorts.IxmeRioShortform
import cloud.ixmerio.sdk.shorts.IxmeRioShortformCardTypeView
import cloud.ixmerio.sdk.shorts.IxmeRioShortformCollectionData
import cloud.ixmerio.sdk.streamer.IxmeRioStreamerNormalData
import cloud.ixmerio.sdk.webrtc.IxmeRioWebRTCStreamer

/**
 * A host app's screen, written as an app developer would: it sets the access key and the viewer,
 * then offers the SDK's main entry points from plain buttons.
 */
class ExampleHostActivity : ComponentActivity() {

    /** The buttons, by label, in the order they are shown. */
    val buttons = linkedMapOf<String, Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the buttons exist, so every flow they start runs with this key and viewer.
        IxmeRio.setAccessKey(ACCESS_KEY)
        IxmeRio.setUser(IxmeRioCommonUser("viewer-7", userName = "Robin"))
        // Product links from the second-generation player open in the browser.
        IxmeRioPlayer.setHandler(object : IxmeRioPlayerHandler() {
            override fun handleNavigation(context: Context, url: String) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        })

        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each call creates a button, records it under its label and appends it to the column; a
        // repeated label replaces the map entry, but both buttons stay in the column.
        fun button(label: String, onClick: (View) -> Unit) {
            buttons[label] = Button(this).apply {
                text = label
                setOnClickListener(onClick)
                column.addView(this)
            }
        }
        // The live player and the preview popup are given the same campaign key.
        button("Play live") { IxmeRio.play(this, IxmeRioPlayerData(LIVE_CAMPAIGN)) }
        button("Preview popup") { IxmeRio.showPreviewPopup(this, IxmeRioPreviewData(LIVE_CAMPAIGN)) }
        button("Play (IxmeRioPlayer, WebRTC)") { IxmeRioPlayer.play(this, IxmeRioPlayerData(RTC_CAMPAIGN)) }
        button("Shortform feed") { IxmeRioShortform.play(this, IxmeRioShortformCollectionData(shortsCollectionId = COLLECTION)) }
        button("Shortform cards") {
            // Each tap appends another card view, 600 pixels high, to the end of the column, and
            // every one gets the same id.
            column.addView(IxmeRioShortformCardTypeView(this).apply {
                id = R_ID_CARDS
                shortsCollectionId = COLLECTION
                // submit is called only after shortsCollectionId has been set.
                submit()
            }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600))
        }
        // The editor asks the system's photo picker for a video, so it is made while the screen is created.
        val editor = IxmeRioShortformEditor(this).setHandler(object : IxmeRioShortformEditorHandler() {
            override fun onSuccess(activity: ComponentActivity, resultData: IxmeRioEditorResultData) {
                Toast.makeText(activity, "Your shortform is uploaded", Toast.LENGTH_SHORT).show()
            }
        })
        // start uses the editor built in onCreate, and on success the handler shows a toast.
        button("Create a shortform") { editor.start() }
        // A new uploader is created on each tap.
        button("My shortforms (uploader)") { IxmeRioShortformUploader(this).start() }
        button("Go live") { IxmeRioWebRTCStreamer.directPlay(this, IxmeRioStreamerNormalData()) }
        setContentView(column)
    }

    companion object {
        const val ACCESS_KEY = "ak-demo"
        const val LIVE_CAMPAIGN = "ck-102"
        const val RTC_CAMPAIGN = "ck-103"
        const val COLLECTION = "col-beauty"
        /**
         * The id given to every card view the Shortform cards button adds.
         */
        const val R_ID_CARDS = 0x7f0f0001
    }
}
