// Stand-in for the app runtime's network status API (io.dcloud.uniapp.extapi), which no registry
// serves: reports the application's connectivity from Android's ConnectivityManager.
package io.dcloud.uniapp.extapi

import android.app.AppGlobals
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import uts.sdk.modules.DCloudUniGetNetworkType.OnNetworkStatusChangeCallbackResult

/** Calls back on the main looper when the default network comes ("wifi", "ethernet", else "unknown") or goes ("none"). */
fun onNetworkStatusChange(callback: (result: OnNetworkStatusChangeCallbackResult) -> Unit) {
    val manager = AppGlobals.getInitialApplication().getSystemService(ConnectivityManager::class.java)!!
    manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = manager.getNetworkCapabilities(network)
            // Cellular links come out as "unknown" here, where the runtime's network status
            // reports a generation such as "4g".
            val type = if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                "wifi"
            } else if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                "ethernet"
            } else {
                "unknown"
            }
            callback(OnNetworkStatusChangeCallbackResult(true, type))
        }

        override fun onLost(network: Network) {
            callback(OnNetworkStatusChangeCallbackResult(false, "none"))
        }
    }, Handler(Looper.getMainLooper()))
}
