/*
 * Saves and restores the shared IxmeRioCommon.auth in pairs: the Bundle methods use a string key
 * and the SparseArray methods use an int key. Each restore must therefore read the same kind of
 * store its matching save wrote. A restore replaces auth outright.
 */
package cloud.ixmerio.sdk.common.utils

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonAuth
import kotlin.jvm.JvmStatic

/**
 * Keeps IxmeRioCommon.auth across recreation by copying it into the host's saved-state Bundle or
 * view state container.
 */
@Keep
class IxmeRioDataSaver {

    companion object {

        @JvmStatic
        fun onCreate(savedInstanceState: Bundle?) {
            // A null Bundle, as on first creation, leaves the current auth untouched.
            savedInstanceState ?: return
            // API 33 and later use the typed getParcelable overload. If the key is absent, auth
            // becomes null.
            IxmeRioCommon.auth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable(
                EXTRA_SHOP_LIVE_AUTH_PARCELABLE,
                IxmeRioCommonAuth::class.java
            ) else savedInstanceState.getParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE)
        }

        @JvmStatic
        fun onSaveInstanceState(outState: Bundle?) {
            // A null outState is skipped. A null auth is still written as a null entry.
            outState?.putParcelable(
                EXTRA_SHOP_LIVE_AUTH_PARCELABLE,
                IxmeRioCommon.auth
            )
        }

        @JvmStatic
        fun onRestoreInstanceState(savedInstanceState: Bundle?) {
            savedInstanceState ?: return
            IxmeRioCommon.auth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable(
                EXTRA_SHOP_LIVE_AUTH_PARCELABLE,
                IxmeRioCommonAuth::class.java
            ) else savedInstanceState.getParcelable(EXTRA_SHOP_LIVE_AUTH_PARCELABLE)
        }

        @JvmStatic
        fun dispatchSaveInstanceState(container: SparseArray<Parcelable>?) {
            container ?: return
            container[AUTH_CONTAINER_KEY] =
                IxmeRioCommon.auth
        }

        @JvmStatic
        fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>?) {
            container ?: return
            // If the entry is missing or is not IxmeRioCommonAuth, the safe cast yields null and
            // clears auth.
            IxmeRioCommon.auth = container[AUTH_CONTAINER_KEY] as? IxmeRioCommonAuth

        }

        /**
         * All three Bundle methods share this key.
         */
        private const val EXTRA_SHOP_LIVE_AUTH_PARCELABLE =
            "extra_shop_live_auth_parcelable"

        // Fixed key of the auth entry in the view state container
        private const val AUTH_CONTAINER_KEY = -875215679
    }
}
