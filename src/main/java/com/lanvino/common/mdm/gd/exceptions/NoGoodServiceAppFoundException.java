package com.lanvino.common.mdm.gd.exceptions;

/**
 * No app in the device-management container offers the service asked for.
 */
public class NoGoodServiceAppFoundException extends Exception {
}
