/*
 * Holds the amount and currency taken from an air-time balance reply; both start as empty strings.
 */
package com.lanvino.common.airtimesharing

/**
 * The account balance the air-time sharing server reports.
 */
class AirTimeSharingData {
    var amount: String = ""
    var currency: String = ""
}
