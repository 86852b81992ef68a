/*
 * A toolbar header for filter panels that styles its back button from customizeData.mainData
 * during construction. initialize sets the title and stores a restore value. Tapping the back
 * button passes that stored value to the close callback, so the caller gets back what it supplied.
 * Until initialize is called, the back button has no listener.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor

class IxmeRioFilterBaseToolbar @JvmOverloads constructor(
    context: Context,
    attrs : AttributeSet? = null,
    defStyleAttr : Int = 0
) : ConstraintLayout(context, attrs , defStyleAttr) {

        private val view: View by lazy {
            inflate(
                context, R.layout.view_editor_filter_base_toolbar_ixmerio, this
            )
        }
        /**
         * Public, unlike the back button, so callers can change the title after initialize.
         */
        val titleView: TextView by lazy { view.findViewById(R.id.title) }
        private val backButton: ImageView by lazy { view.findViewById(R.id.backButton) }
        private var restoreValue: Any? = null
    init {
        backButton.setImageResource(IxmeRioVideoEditor.customizeData.mainData.closeButtonRes)
        backButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.mainData.closeButtonBackgroundRes)

    }
    fun initialize(
        @StringRes titleResource : Int,
        restoreValue : Any?,
        onCloseListener : (Any?) -> Unit
    ) {
        this.titleView.setText(titleResource)
        this.restoreValue = restoreValue
        // The lambda reads the field when clicked, so a later initialize call replaces both the
        // value and the listener.
        backButton.setOnClickListener{onCloseListener(this.restoreValue)}
    }
}
