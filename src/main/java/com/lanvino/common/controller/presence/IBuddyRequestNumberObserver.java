/*
 * Each callback carries two counts together: new requests and all requests.
 */
package com.lanvino.common.controller.presence;

/** Told when the number of pending buddy requests changes. */
public interface IBuddyRequestNumberObserver {

    void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount);
}
