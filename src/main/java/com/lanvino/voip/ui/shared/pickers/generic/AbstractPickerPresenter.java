/*
 * Base of the picker presenters: the screen shows items from getDataProvider and the chosen ones
 * as chips, asks contains and noSelections while the user picks, and hands the chips to
 * processData when done. processData unwraps each chip's entry and runs the subclass's
 * processDataInBackground through offloadHeavyWork, then fires DATA_PROCESSED with whatever it
 * returned. The screen therefore gets the result as an event, not as a return value.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.seraphim.chips.Chip;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of a picker screen: gives the items to pick from and the chips of the chosen ones, and
 * turns the chosen items into the picker's result off the main thread.
 */
public abstract class AbstractPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPresenter {

    public enum PickerPresenterEvents implements IPresenterEventTypeEnum {
        DATA_LOADING,
        /** Data: whether the loaded list is empty. */
        DATA_LOADED,
        /** Data: what {@link #processDataInBackground} returned, which may be null. */
        DATA_PROCESSED,
        /** Data: a message for the user. */
        SHOW_INFO
    }

    @NonNull
    public abstract ISimpleDataProvider<DataType> getDataProvider();

    /**
     * Starts loading the items.
     */
    public abstract void initialize();

    public abstract IChipsViewDataProvider<DataType> getChipsDataProvider();

    /**
     * Runs on a worker thread with the chosen items; the result is the data of DATA_PROCESSED.
     */
    protected abstract Object processDataInBackground(@NonNull List<DataType> selectedElements);

    /**
     * Whether one of the chips holds the item, compared by unique identifier.
     */
    public boolean contains(@NonNull List<Chip<DataType>> chips, @NonNull DataType item) {
        // A linear scan over the chips; two distinct entries with equal unique identifiers count
        // as the same item.
        for (Chip<DataType> chip : chips) {
            if (chip.getEntry().getUniqueIdentifier().equals(item.getUniqueIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public boolean noSelections(@NonNull List<Chip<DataType>> chips) {
        return chips.isEmpty();
    }

    /**
     * Processes the chips' items on a worker thread and fires DATA_PROCESSED with the result.
     */
    public void processData(@NonNull List<Chip<DataType>> chips) {
        // Entries are copied into a new list in chip order before the hand-off, so later changes
        // to the chips list do not reach the worker; chips [A, B] give [A, B].
        final List<DataType> selectedElements = new ArrayList<>(chips.size());
        for (Chip<DataType> chip : chips) {
            selectedElements.add(chip.getEntry());
        }
        // An empty chips list is still processed, with an empty list; callers can check
        // noSelections first.
        offloadHeavyWork(() -> firePresenterEvent(PickerPresenterEvents.DATA_PROCESSED, processDataInBackground(selectedElements)));
    }
}
