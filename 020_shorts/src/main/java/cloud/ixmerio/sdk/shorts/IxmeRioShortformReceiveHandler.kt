package cloud.ixmerio.sdk.shorts

import android.content.Context
import androidx.annotation.Keep

@Keep
open class IxmeRioShortformReceiveHandler : IxmeRioShortformBaseTypeHandler() {
    /**
     * Event handler when sharing.
     *
     * @param context Context of the current activity.
     * @param data Data to be shared.
     */
    open fun onShare(context: Context, data: IxmeRioShortformShareData) {
        // nothing
    }

    /**
     * Event handler when sharing a URL.
     *
     * @param context Context of the current activity.
     * @param url URL to be shared.
     */
    open fun onShare(context: Context, url: String) {
        // nothing
    }

    /**
     * Event handler for a received command.
     *
     * @param context Context of the current activity.
     * @param command Name of the command.
     * @param payload Optional payload of the command.
     */
    open fun onEvent(context: Context, command: String, payload: String?) {

    }

    /**
     * @exclude
     */
    open fun onCreate() {

    }

    /**
     * @exclude
     */
    open fun onDestroy() {

    }
}
