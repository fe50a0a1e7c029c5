// Stand-in for com.seraphim.chips.Chip of the "chips" view library, which no registry here serves.
// One chip of a ChipsView: the text it shows and the entry it stands for.
package com.seraphim.chips;

public class Chip<T> {

    final String label;
    private final T entry;

    public Chip(String label, T entry) {
        this.label = label;
        this.entry = entry;
    }

    public T getEntry() {
        return entry;
    }
}
