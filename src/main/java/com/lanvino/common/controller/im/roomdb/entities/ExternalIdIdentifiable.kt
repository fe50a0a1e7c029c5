/*
 * Exposes a read-only string identifier under the name externalID.
 */
package com.lanvino.common.controller.im.roomdb.entities

interface ExternalIdIdentifiable {
    val externalID: String
}
