/*
 * Declares one flag that person-list rows query to decide whether to show the community icon.
 */
package com.lanvino.common.uireusable.datatypes;

/**
 * An item that may show the community icon in person lists.
 */
public interface ICommunityIcon {

    boolean hasCommunityIcon();
}
