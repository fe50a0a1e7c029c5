/*
 * A plain holder with public mutable fields and no checks; the strings stay null and index stays 0
 * until set.
 */
package com.lanvino.common.util;

/**
 * A web page that provisioning adds to the settings screen: its title, the name of its icon
 * drawable, its address and its place among the others.
 */
public class CustomWebTab {
    public String title;
    public String icon;
    public String url;
    public int index;
}
