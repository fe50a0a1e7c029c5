package com.lanvino.common.util.broadworks.object;

/**
 * XSI Personal directory of the user.
 */
public class Personal {
}
