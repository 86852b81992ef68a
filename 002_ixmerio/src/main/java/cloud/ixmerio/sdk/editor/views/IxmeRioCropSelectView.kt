/*
 * A ConstraintLayout that inflates the crop-select layout into itself and styles its done button
 * and play button from IxmeRioVideoEditor.customizeData.cropData. The host calls initialize to
 * attach the play and close listeners. It then calls setPlayMode on every playback change to swap
 * the play button's image and background.
 */
package cloud.ixmerio.sdk.editor.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.editor.IxmeRioVideoEditor

class IxmeRioCropSelectView @JvmOverloads constructor(
    private val context: Context,
    attrs : AttributeSet? = null,
    defStyleAttr : Int = 0
) : ConstraintLayout(context, attrs , defStyleAttr) {

        /**
         * Inflating with this view as root attaches the layout and returns this view, so the
         * findViewById lookups search its children; the first access happens inside init.
         */
        private val view: View by lazy {
            inflate(
                context, R.layout.view_editor_crop_select_ixmerio,
                this
            )
        }
        private val playButton: ImageView by lazy { view.findViewById(R.id.playButton) }
        private val done: TextView by lazy { view.findViewById(R.id.done) }

    /**
     * Runs during construction, so the done button takes the customizeData values present at that
     * moment and ignores later changes.
     */
    init {
        done.setText(IxmeRioVideoEditor.customizeData.cropData.confirmButtonTextRes)
        done.setTextColor(IxmeRioVideoEditor.customizeData.cropData.confirmButtonTextColor)
        done.setBackgroundResource(IxmeRioVideoEditor.customizeData.cropData.confirmButtonBackgroundRes)
    }

    fun initialize(onPlayListener : OnClickListener, onCloseListener : OnClickListener) {
        playButton.setOnClickListener(onPlayListener)
        done.setOnClickListener(onCloseListener)
    }

    /**
     * true shows the pause assets and false shows the play assets; the view keeps no playback
     * state of its own.
     */
    fun setPlayMode(isPlaying : Boolean){
        if(isPlaying){
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.cropData.pauseButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.cropData.pauseButtonBackgroundRes)
        }else{
            playButton.setImageResource(IxmeRioVideoEditor.customizeData.cropData.playButtonRes)
            playButton.setBackgroundResource(IxmeRioVideoEditor.customizeData.cropData.playButtonBackgroundRes)
        }
    }
}
