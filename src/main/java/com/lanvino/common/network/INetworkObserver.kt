/*
 * Callback for network changes, with enums for the connection kind, the cell data kind and the
 * phone's cell service state. onNetworkConnected receives both a connection kind and a cell data
 * kind.
 */
package com.lanvino.common.network

/**
 * Told by the NetworkModule when a data connection comes up or goes down.
 */
interface INetworkObserver {

    enum class ENetworkType {
        NONE,
        WIFI,
        MOBILE,
        ETHERNET
    }

    /** The kind of cell data connection; eNone off the cell network or when the kind is unknown. */
    enum class EMobileType {
        eNone,
        e3G,
        e3_5G,
        e3_75G,
        e4G,
        eCdma,
        eEvDo0,
        eEvDoA
    }

    /** The phone's cell service state. */
    enum class EPhoneMonitoring {
        AVAILABLE,
        LOST,
        EMERGENCY,
        POWEROFF
    }

    fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType)

    fun onNetworkDisconnected()
}
