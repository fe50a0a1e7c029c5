/*
 * Contract for starting, stopping and clearing a query-driven remote search.
 */
package com.lanvino.common.uireusable.datatypes

interface IRemotePerson {
    fun startRemoteProcess(query: CharSequence)
    fun stopRemoteProcess()
    fun clearAllSearchData()
}
