package com.lanvino.common.uireusable.datatypes;

/**
 * An item a picker can show as a chip.
 */
public interface IdentifiableChipEntry extends IdentifiableDataItem {
}
