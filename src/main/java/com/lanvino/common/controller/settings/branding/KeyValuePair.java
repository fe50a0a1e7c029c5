/*
 * Holds one immutable key and value; neither is checked, so either may be null.
 */
package com.lanvino.common.controller.settings.branding;

public class KeyValuePair<K, V>
{
    private final K mKey;
    private final V mValue;

    public KeyValuePair(K key, V value)
    {
        mKey = key;
        mValue = value;
    }

    public K getKey() { return mKey; }

    public V getValue() { return mValue; }
}
