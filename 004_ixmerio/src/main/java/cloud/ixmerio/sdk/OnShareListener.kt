package cloud.ixmerio.sdk

import android.content.Intent
import androidx.annotation.Keep

/**
 * Receives [IxmeRio.showShareDialog]; the running player registers one. Both forms do nothing by
 * default.
 */
@Keep
interface OnShareListener {
    fun onShare(url: String) {}
    fun onShare(intent: Intent) {}
}
