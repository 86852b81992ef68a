/*
 * Builds an SDK alert dialog with a title, a message and confirm and cancel buttons, styled from
 * IxmeRioCommon.customizeData.dialogData. The constructor inflates the layout and makes the window
 * full width, transparent and undimmed. It then calls init(), which clears text, visibility and
 * click listeners so one instance can be refilled and shown again. show and dismiss swallow
 * exceptions thrown by the base dialog.
 */
package cloud.ixmerio.sdk.common.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseDialog
import android.content.Context

class IxmeRioCommonDialog(context: Context) : IxmeRioBaseDialog(context) {
    /**
     * Do not touch these views before setContentView runs, because the lazy cache keeps whatever
     * the first findViewById returned.
     */
    private val parent by lazy { findViewById<View>(R.id.parent) }
    val titleView by lazy { findViewById<TextView>(R.id.dialogCommonTitle) }
    val contentView by lazy { findViewById<TextView>(R.id.dialogCommonContent) }
    val cancelButton by lazy { findViewById<Button>(R.id.dialogCommonCancel) }
    val confirmButton by lazy { findViewById<Button>(R.id.dialogCommonConfirm) }

    init {
        setContentView(R.layout.dialog_common_alert_ixmerio)

        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The transparent window lets only the backgroundRes that init() applies to parent
            // show.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        init()
    }

    fun init() {
        titleView.text = ""
        contentView.text = ""
        confirmButton.text = ""
        cancelButton.text = ""

        titleView.visibility = View.VISIBLE
        contentView.visibility = View.VISIBLE
        confirmButton.visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE

        confirmButton.setTextColor(cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.confirmButtonTextColor)
        cancelButton.setTextColor(cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.cancelButtonTextColor)
        confirmButton.setBackgroundResource(cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.confirmButtonBackgroundRes)
        cancelButton.setBackgroundResource(cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.cancelButtonBackgroundRes)

        // Clears listeners left from an earlier use, so the buttons do nothing until a caller sets
        // new ones.
        confirmButton.setOnClickListener(null)
        cancelButton.setOnClickListener(null)

        parent.setBackgroundResource(cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.backgroundRes)

        // DIP units keep these sizes fixed regardless of the user's font-scale setting.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.titleTextSize)
        contentView.setTextSize(
            TypedValue.COMPLEX_UNIT_DIP, cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.contentTextSize
        )
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.buttonTextSize)
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cloud.ixmerio.sdk.common.IxmeRioCommon.customizeData.dialogData.buttonTextSize)
    }

    override fun dismiss() {
        // Any Exception from the base dialog is caught and discarded, so callers never receive it
        // from here.
        try {
            super.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
        }
    }
}
