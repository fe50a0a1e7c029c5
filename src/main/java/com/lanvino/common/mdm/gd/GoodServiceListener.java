package com.lanvino.common.mdm.gd;

/**
 * Receives the answers of the other apps' services in the device-management container; with no
 * container there are none.
 */
public class GoodServiceListener {
}
