package com.lanvino.common.network

/**
 * One connectivity change: whether there is a data connection, and the ConnectivityManager type
 * and TelephonyManager subtype of the active network.
 */
data class ConnectivityEvent(
    val hasConnectivity: Boolean,
    val networkType: Int,
    val networkSubtype: Int
)
