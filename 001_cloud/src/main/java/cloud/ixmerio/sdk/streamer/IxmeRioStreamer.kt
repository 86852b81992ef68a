package cloud.ixmerio.sdk.streamer

import android.content.Context
import cloud.ixmerio.sdk.common.IxmeRioCommonError

/**
 * Holds the host's streamer handler, which hears the streamer's errors.
 */
object IxmeRioStreamer {

    interface Handler {
        fun onError(context: Context, error: IxmeRioCommonError) {}
    }

    private var handler: Handler = object : Handler {}

    @JvmStatic
    fun setHandler(handler: Handler) {
        this.handler = handler
    }

    @JvmStatic
    fun getHandler(): Handler = handler
}
