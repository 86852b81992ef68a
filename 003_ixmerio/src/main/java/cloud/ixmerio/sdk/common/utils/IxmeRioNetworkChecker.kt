/*
 * Tracks the device's connection type and publishes it through a static LiveData.
 * registerDefaultNetworkCallback installs one default-network callback and replaces any earlier
 * one. When the network is lost, NONE is posted; when link properties change, a debounced task
 * re-reads the type through getConnectedType. All state lives in the companion object, so one
 * registration serves the whole process until unregisterNetworkCallback drops it.
 */
package cloud.ixmerio.sdk.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cloud.ixmerio.sdk.common.extension.debounce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class IxmeRioNetworkChecker {

    companion object {
        /**
         * This is null when the registering context is not a LifecycleOwner, and then link changes
         * post nothing.
         */
        private var networkTask: ((Unit) -> Unit)? = null
        fun registerDefaultNetworkCallback(context: Context) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (manager == null) {
                    return
                }
                // The task is wrapped by debounce with 500 ms on the owner's scope. If
                // getConnectedType returns null, the LiveData keeps its current value.
                networkTask = (context as? LifecycleOwner)?.let { lifecycleOwner ->
                    debounce(500L, lifecycleOwner.lifecycleScope) {
                        lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            val type = IxmeRioNetworkChecker.getConnectedType(context) ?: return@launch
                            networkTypeLiveData.setValue(type)
                        }
                    }
                }

                // Removing the earlier callback first keeps repeated registrations from stacking
                // callbacks on the manager.
                callback?.let {
                    manager.unregisterNetworkCallback(it)
                }

                callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onLost(network: Network) {
                        super.onLost(network)
                        (context as? LifecycleOwner)?.lifecycleScope?.launch(Dispatchers.Main) {
                            networkTypeLiveData.setValue(IxmeRioNetworkType.NONE)
                        }
                    }

                    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties)
                        networkTask?.invoke(Unit)
                    }
                }
                callback ?: return
                manager.registerDefaultNetworkCallback(callback!!)
            }
        }

        private var callback: ConnectivityManager.NetworkCallback? = null

        fun unregisterNetworkCallback(context: Context) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (manager == null) {
                    return
                }
                callback ?: return
                manager.unregisterNetworkCallback(callback!!)
                // The field is cleared so a later register or unregister does not try to
                // unregister the same callback again.
                callback = null
            }
        }

        val networkTypeLiveData = IxmeRioStaticLiveData<IxmeRioNetworkType>()
        fun isConnect(context: Context): Boolean {
            // An unknown type (null) counts as connected here, and in isConnectWifi it counts as
            // Wi-Fi.
            return (getConnectedType(context) ?: return true) != IxmeRioNetworkType.NONE
        }
        fun isConnectWifi(context: Context): Boolean {
            return (getConnectedType(context) ?: return true) == IxmeRioNetworkType.WIFI
        }
        internal fun getConnectedType(context:Context): IxmeRioNetworkType? {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (manager == null) {
                return null
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With no active network the result is NONE, but missing capabilities give null.
                val network = manager.activeNetwork ?: return IxmeRioNetworkType.NONE
                val capabilities = manager.getNetworkCapabilities(network) ?: return null

                return when {

                    // The transports are checked in order, so a network with both Wi-Fi and
                    // cellular transports reports WIFI.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> IxmeRioNetworkType.WIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> IxmeRioNetworkType.CELLULAR
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> IxmeRioNetworkType.ETHERNET
                    else -> IxmeRioNetworkType.NONE
                }
            }else {
                // Below API 23 the type comes from NetworkInfo, and a missing active network
                // returns null rather than NONE.
                val networkInfo = manager.activeNetworkInfo ?: return null
                return when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> IxmeRioNetworkType.WIFI
                    ConnectivityManager.TYPE_MOBILE -> IxmeRioNetworkType.CELLULAR
                    ConnectivityManager.TYPE_ETHERNET -> IxmeRioNetworkType.ETHERNET
                    else -> IxmeRioNetworkType.NONE
                }
            }
        }

    }

}
