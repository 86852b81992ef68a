package cloud.ixmerio.sdk.common.utils

import android.content.Context

class StethoModule
{
    // Callers can call this every time; the context is never used.
    companion object {
        // No-op in this build
        fun initializeWithDefaults(context: Context) {
        }
    }
}
