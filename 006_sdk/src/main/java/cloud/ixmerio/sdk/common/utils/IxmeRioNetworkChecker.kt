/*
 * Tracks the transport type of the device's default network and publishes it to
 * networkTypeLiveData, and also answers one-off connectivity queries.
 * registerDefaultNetworkCallback installs a single NetworkCallback held in the companion object,
 * replacing any earlier one. When the link properties change, networkTask re-reads the type
 * through getConnectedType and sets it on the main dispatcher; when the network is lost, the
 * callback sets NONE. unregisterNetworkCallback removes the callback and clears both shared
 * fields. isConnect and isConnectWifi read the current type directly, without the callback.
 */
package cloud.ixmerio.sdk.common.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debounce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioNetworkChecker() {


    companion object {
        /**
         * Shared by all callers. Each register call replaces it and unregister clears it, so at
         * most one callback is registered at a time.
         */
        private var callback: ConnectivityManager.NetworkCallback? = null
        /**
         * Rebuilt on each registration. It stays null when the context is not a LifecycleOwner,
         * and then link changes publish nothing.
         */
        private var networkTask: ((Unit) -> Unit)? = null
        /**
         * Receives NONE when the network is lost and the re-read type after each link change; both
         * are set on the main dispatcher.
         */
        val networkTypeLiveData = IxmeRioStaticLiveData<IxmeRioNetworkType>()

        /**
         * Returns null when the service or the network's capabilities are unavailable, and NONE
         * when there is no active network or it uses another transport. WIFI is tested first, so a
         * network with both Wi-Fi and cellular reports WIFI.
         */
        private fun getConnectedType(context: Context): IxmeRioNetworkType? {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.run {
                // From API 23 the capabilities of activeNetwork are checked. Older releases use
                // the type of activeNetworkInfo instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val network = activeNetwork ?: return IxmeRioNetworkType.NONE
                    val networkCapabilities = getNetworkCapabilities(network)
                        ?: return null
                    return when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> IxmeRioNetworkType.WIFI
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> IxmeRioNetworkType.CELLULAR
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> IxmeRioNetworkType.ETHERNET
                        else -> {
                            IxmeRioNetworkType.NONE
                        }
                    }
                } else {
                    // A null activeNetworkInfo gives null here, whereas a missing activeNetwork
                    // above gives NONE.
                    return when (activeNetworkInfo?.type ?: return null) {
                        ConnectivityManager.TYPE_WIFI -> IxmeRioNetworkType.WIFI
                        ConnectivityManager.TYPE_MOBILE -> IxmeRioNetworkType.CELLULAR
                        ConnectivityManager.TYPE_ETHERNET -> IxmeRioNetworkType.ETHERNET
                        else -> IxmeRioNetworkType.NONE
                    }
                }
            }
            // Reached only when the connectivity service is not a ConnectivityManager.
            return null
        }

        @SuppressLint("MissingPermission")
        fun registerDefaultNetworkCallback(context: Context) {
            // Below API 24 nothing is registered, so callbacks never update the LiveData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        ?: return

                // Only a LifecycleOwner context, such as an activity, gets a task and a coroutine
                // scope; every publish below depends on it.
                val activityOrFragment: LifecycleOwner? = (context as? LifecycleOwner)

                this.networkTask = activityOrFragment?.let {
                    // 여러번의 ConnectivityManager 콜백이 발생 하는 경우 debounce 를 사용
                    debounce(500, coroutineScope = activityOrFragment.lifecycleScope) {
                        // Once the owner is destroyed, nothing more is launched.
                        if(activityOrFragment.lifecycle.currentState == Lifecycle.State.DESTROYED) return@debounce
                        activityOrFragment.lifecycleScope.launch(Dispatchers.Main) {
                            // A null type, meaning the capabilities are unavailable, leaves the
                            // last published value unchanged.
                            getConnectedType(context)?.let {
                                networkTypeLiveData.value = it
                            }
                        }
                    }
                }

                // Removes the previous registration first, so repeated calls still leave a single
                // active callback.
                callback?.also { callback ->
                    connectivityManager.unregisterNetworkCallback(callback)
                }

                callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onLost(network: Network) {
                        super.onLost(network)
                        (context as? LifecycleOwner)?.takeIf {
                            it.lifecycle.currentState != Lifecycle.State.DESTROYED
                        }?.apply {
                            activityOrFragment?.lifecycleScope?.launch(Dispatchers.Main) {
                                networkTypeLiveData.value = IxmeRioNetworkType.NONE
                            }
                        }

                    }

                    override fun onLinkPropertiesChanged(
                        network: Network,
                        linkProperties: LinkProperties
                    ) {
                        super.onLinkPropertiesChanged(network, linkProperties)
                        // Each link change triggers a fresh read of the type; the linkProperties
                        // argument itself is not used.
                        networkTask?.invoke(Unit)
                    }
                }


                // The !! holds because callback was assigned just above.
                connectivityManager.registerDefaultNetworkCallback(callback!!)

            }
        }


        fun unregisterNetworkCallback(context: Context) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val connectivityManager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        ?: return
                // Returns early when nothing is registered, leaving the fields untouched.
                connectivityManager.unregisterNetworkCallback(callback ?: return)

                this.networkTask = null
                this.callback = null
            }
        }



        /**
         * WIFI, CELLULAR or ETHERNET gives true and NONE gives false. An unknown type (null) also
         * gives true.
         */
        fun isConnect(context: Context): Boolean {
            return getConnectedType(context = context)?.let {
                it != IxmeRioNetworkType.NONE
            } ?: true
        }

        /**
         * CELLULAR gives false, while an unknown type (null) gives true, as in isConnect.
         */
        fun isConnectWifi(context: Context): Boolean {
            return getConnectedType(context = context)?.let {
                it == IxmeRioNetworkType.WIFI
            } ?: true
        }


    }


}
