/*
 * Implementers report the one letter they are grouped under in an index.
 */
package com.lanvino.common.customelements.internal.views.indexer;

/**
 * An item listed under a letter of the index.
 */
public interface IndexedItem {

    char getIndexLetter();
}
