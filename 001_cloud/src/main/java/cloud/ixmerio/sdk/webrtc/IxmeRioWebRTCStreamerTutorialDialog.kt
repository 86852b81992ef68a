/*
 * Shows a full-screen tutorial dialog over a half-transparent black backdrop and closes it when
 * the confirm view is tapped. Any dismissal then records in the preferences that the streaming
 * tutorial is done.
 */
package cloud.ixmerio.sdk.webrtc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtil

class IxmeRioWebRTCStreamerTutorialDialog (context:Context, private val preference: IxmeRioPreferencesUtil):IxmeRioBaseDialog(context) {
    /**
     * The lazy lookup only works after setContentView in onCreate, so nothing may read this before
     * the layout is set.
     */
    private val confirmButton by lazy { findViewById<View>(R.id.dialogWebrtcTutorialConfirm) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_webrtc_tutorial_ixmerio)
        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
        }
        confirmButton.setOnClickListener {
            dismiss() //튜토리얼 확인
        }
        // The flag is set from the dismiss listener, so it is cleared on any dismissal and not
        // only on the confirm tap.
        setOnDismissListener {
            preference.setShowRTCStreamTutorial(false) //튜토리얼 종료
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e:Exception) {
        }
    }

    override fun show() {
        try {
            super.show()
        } catch (e:Exception) {
        }
    }
}
