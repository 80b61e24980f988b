/*
 * Reports whether the device has an active network that uses a cellular, Wi-Fi or Ethernet
 * transport. isConnected reads NetworkCapabilities from Android Q on and the older NetworkInfo
 * type below that. isOnline reads capabilities from API 23 on and returns true on older versions
 * without checking anything. Neither method checks whether the network has validated internet
 * access, so the transport type alone decides the result.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class NetworkUtils {
    companion object {
        fun isConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val network = connectivityManager.activeNetwork
                // With no active network the capabilities are null, so the result is false.
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                // A missing NetworkInfo means no active network, so the method returns false
                // early.
                val networkInfo = connectivityManager.activeNetworkInfo ?: return false
                networkInfo.type == ConnectivityManager.TYPE_MOBILE || networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_ETHERNET
            }
        }

        fun isOnline(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Android 6.0 (Marshmallow) and above use NetworkCapabilities
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Null capabilities make every safe-call comparison false, which ends in the else
                // branch.
                val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                return when {
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> true
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> true
                    networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> true
                    else -> false
                }
            } else {
                // Below API 23 the device is assumed to be online
                true
            }
        }
    }

}
