/*
 * Screen for editing a shortform video's data. It receives one IxmeRioShortformData through its
 * launch intent and hands it to a IxmeRioShortformDataView. The view reports a boolean back,
 * which sets the selected state of the modify button. The back button closes the screen.
 */
package cloud.ixmerio.editor.modify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import cloud.ixmerio.editor.views.IxmeRioShortformDataView
import cloud.ixmerio.sdk.R
import cloud.ixmerio.sdk.common.IxmeRioBaseActivity
import cloud.ixmerio.sdk.network.response.IxmeRioShortformData
import com.google.gson.Gson

class IxmeRioVideoModifyActivity : IxmeRioBaseActivity() {
    companion object {
        private const val DATA = "data"
        /**
         * Starting the screen through this helper stores the data under the same extra key that
         * onCreate reads.
         */
        fun startActivity( context: Context, data: IxmeRioShortformData) {
            val intent = Intent(context, IxmeRioVideoModifyActivity::class.java)
            intent.putExtra(DATA, Gson().toJson(data))
            context.startActivity(intent)
        }
    }

    private val viewModel by lazy { IxmeRioVideoModifyViewModel(lifecycle) }

    private val btBack by lazy { findViewById<View>(R.id.btBack) }
    private val shortformDataView by lazy { findViewById<IxmeRioShortformDataView>(R.id.shortformDataView) }
    private val btModify by lazy { findViewById<View>(R.id.btModify) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ixmerio_shortform_video_modify_ixmerio)
        btBack.setOnClickListener {
            finish()
        }
        btModify.setOnClickListener {
        }
        shortformDataView.setLifecycleOwner(this)
        // The modify button's selected state follows the boolean the view reports.
        shortformDataView.setListener {
            btModify.isSelected = it
        }
        // The data travels as its JSON (the shortform data is no Parcelable); a missing extra
        // gives null, and that null goes straight to setData.
        shortformDataView.setData(Gson().fromJson(intent.getStringExtra(DATA), IxmeRioShortformData::class.java))
    }
}
