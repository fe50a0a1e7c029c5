/*
 * Adds row selection to the recycler adapter in None, Single or Multi mode, with an optional cap
 * on how many rows can be selected. Each selection is stored as an identifier plus an optional
 * last-known index. Lookups match the index and then check the identifier of the item now at that
 * position. notifyDataChanged recomputes every index from its identifier before refreshing, so a
 * selection follows its item when the data moves. Clicks pass through selectByIndex before the
 * base click handling. saveState and restoreState carry the mode, the cap and the selections
 * through a Bundle.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.DrawableUtilsKt;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.kotlin.ListUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMultiSelectRecyclerAdapter<DataType extends IdentifiableDataItem, VH extends AbstractRecyclerAdapter.AbstractViewHolder> extends AbstractRecyclerAdapter<DataType, VH> {

  private static final String TAG = "AbstractMultiSelectRecyclerAdapter";

  private static final String SELECTED_STATE_IDS = "adapter_selected_state_ids";
  private static final String SELECTED_STATE_INDEXES = "adapter_selected_state_indexes";
  private static final String SELECTION_MODE = "adapter_selection_mode_";
  private static final String MAXIMUM_NUMBER_OF_SELECTIONS = "adapter_max_number";

  private static final int UNLIMITED_NUMBER_OF_SELECTIONS = -1;

  /**
   * Entries are kept in selection order. An index is missing for identifiers given through
   * setSelectedIds, or whose item is no longer in the data, until notifyDataChanged finds them
   * again.
   */
  private List<RecyclerSelectedItem> mSelectedIds = new ArrayList<>();
  /**
   * maximumReached compares the selection count for equality with this value, so the -1 that means
   * unlimited never matches a count.
   */
  private int mSelectionsMaximum;
  private SelectionMode mSelectionMode;

  private int mBrandColor;
  private String mMaximumReachedMessage;

  public enum SelectionMode {
    // Simply navigate to detail fragment, no checkboxes, no selection.
    None,
    // Show checkboxes, or highlight row, but act as radio button; only one selection possible
    Single,
    // Select as many as you want. Each click enables/disables selection of item, should show checkboxes, or highlight row.
    Multi
  }

  public AbstractMultiSelectRecyclerAdapter(final ISimpleDataProvider<DataType> dataProvider, int... itemLayoutRes) {
    super(dataProvider, itemLayoutRes);
    mSelectionsMaximum = UNLIMITED_NUMBER_OF_SELECTIONS;
    mSelectionMode = SelectionMode.None;
    // The brand colour is decoded once here, so a later change to the setting only affects
    // adapters created afterwards.
    mBrandColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault));
    mMaximumReachedMessage = BriaGraph.application.getString(R.string.tMaxGCParticipantsReached);
  }

  public AbstractMultiSelectRecyclerAdapter(final int itemLayoutRes) {
    this(null, itemLayoutRes);
  }

  @Override
  public final void onItemClick(final View itemView, final int position) {
    // A false result means the selection cap blocked this click, and the base click handling is
    // skipped. In None mode selectByIndex returns true, so plain navigation clicks still pass
    // through.
    if (selectByIndex(position)) {
      super.onItemClick(itemView, position);
    }
  }

  public void setSelectionMode(final SelectionMode selectionMode) {
    // The deselect must run before the field changes, because it compares the new mode with the
    // current one.
    deselectAllUponExitingSelectableMode(selectionMode);
    mSelectionMode = selectionMode;
  }

  public SelectionMode getSelectionMode() {
    return mSelectionMode;
  }

  public boolean isSelectable() {
    return mSelectionMode == SelectionMode.Multi || mSelectionMode == SelectionMode.Single;
  }

  public boolean isSelected(final int index) {
    if (getDataProvider() == null) {
      LogUtils.debug(this, "The data provider is null. Cannot read whether item is selected.");
      return false;
    }
    final int itemCount = getItemCount();
    if (index < 0 || index >= itemCount) {
      LogUtils.debug(this, "The index [" + index + "] is out of bounds [0, " + (itemCount - 1) + "]. Cannot read whether item is selected.");
      return false;
    }
    if (!isSelectable()) {
      return false;
    }
    // The stored index is only a hint; the identifier check below confirms it. For example, if "a"
    // was selected at index 2 and a new item is inserted at 0 without notifyDataChanged, index 2
    // now holds a different item and reads as not selected.
    final RecyclerSelectedItem selectedItem = ListUtils.firstOrNull(mSelectedIds, item -> item.getIndex().getHasValue() ? item.getIndex().getValue() == index : false);
    if (selectedItem == null) {
      return false;
    }
    return TextUtils.equals(getDataProvider().getItemAt(index).getUniqueIdentifier(), selectedItem.getIdentifier());
  }

  /**
   * Updates the selection of the item at given index. It returns false if maximum number
   * of selections is reached, inside multi selection mode.
   * @return false if the maximum number of selections is reached, true otherwise
   */
  public boolean selectByIndex(int index) {
    // Returning true here lets the caller treat the click as handled normally. Only a blocked
    // selection returns false.
    if (getDataProvider() == null || !isSelectable()) {
      LogUtils.debug(this, "The data provider is null. Cannot mark item as selected.");
      return true;
    }
    final int itemCount = getItemCount();
    if (index < 0 || index >= itemCount) {
      LogUtils.debug(this, "The index [" + index + "] is out of bounds [0, " + (itemCount - 1) + "]. Cannot mark item as selected.");
      return true;
    }
    final DataType dataItem = getDataProvider().getItemAt(index);
    final String identifier = dataItem.getUniqueIdentifier();
    // In Single mode, clicking the row that is already selected does nothing. Otherwise the old
    // selection is cleared, refreshing only its own row, and the new row is added.
    if (mSelectionMode == SelectionMode.Single) {
      if (isSelected(index)) {
        return true;
      }
      deselectAll(true);
      mSelectedIds.add(new RecyclerSelectedItem(identifier, Optional.strict(index)));
    }
    else {
      // In Multi mode a click toggles the row. Deselecting always succeeds; only adding is checked
      // against the cap. For example, with a maximum of 3 and 3 rows selected, a fourth click
      // shows the message and returns false.
      if (isSelected(index)) {
        deselectByIndex(index);
        return true;
      }
      else {
        if (maximumReached()) {
          return false;
        }
        mSelectedIds.add(new RecyclerSelectedItem(identifier, Optional.strict(index)));
      }
    }
    notifyDataChanged(index);
    return true;
  }

  public void selectById(final String identifier)  {
    // An unknown identifier gives -1, which selectByIndex treats as out of bounds and ignores.
    selectByIndex(getItemIndex(identifier));
  }

  /**
   * Deselects the item at given index, if it is selected.
   */
  public void deselectByIndex(int index) {
    if (!isSelected(index)) {
      return;
    }
    // isSelected above has already confirmed that this entry's identifier matches the item at the
    // index.
    final RecyclerSelectedItem selectedItem = ListUtils.firstOrNull(mSelectedIds, item -> item.getIndex().getHasValue() ? item.getIndex().getValue() == index : false);
    if (selectedItem == null) {
      return;
    }
    mSelectedIds.remove(selectedItem);
    notifyDataChanged(index);
  }

  public void deselectById(final String identifier) {
    // Matching by identifier works even for entries with no known index. The row is refreshed only
    // if its position is known.
    final RecyclerSelectedItem selectedItem = ListUtils.firstOrNull(mSelectedIds, item -> TextUtils.equals(identifier, item.getIdentifier()));
    if (selectedItem == null) {
      return;
    }
    mSelectedIds.remove(selectedItem);
    if (selectedItem.getIndex().getHasValue()) {
      notifyDataChanged(selectedItem.getIndex().getValue());
    }
  }

  @Override
  public void notifyDataChanged() {
    // Indices are rebuilt before the base refresh, so rows bound during that refresh read the
    // current selection state.
    updateIndicesOfSelectedIds();
    super.notifyDataChanged();
  }

  /**
   * Sets how many items can be selected at most; zero or a negative value means unlimited.
   * Changing the maximum doesn't change the current selection.
   * @param maximum
   */
  public void setMaximumNumberOfSelections(final int maximum) {
    if (maximum <= 0) {
      mSelectionsMaximum = UNLIMITED_NUMBER_OF_SELECTIONS;
    }
    else {
      mSelectionsMaximum = maximum;
    }
  }

  /**
   * Identifiers come back in selection order, including those whose items are not currently in the
   * data.
   */
  public List<String> getSelectedIds() {
    return ListUtils.map(mSelectedIds, RecyclerSelectedItem::getIdentifier);
  }

  @Override
  public int getSelectedIndex() {
    // Only Single mode reports a selected index. An empty selection or any other mode gives
    // NO_POSITION.
    if (mSelectionMode != SelectionMode.Single || mSelectedIds.size() == 0) {
      return RecyclerView.NO_POSITION;
    }
    if (mSelectedIds.size() > 1) {
      CrashInDebug.with(TAG, "More than one item is selected in single select mode!");
    }
    final Optional<Integer> optionalIndex = mSelectedIds.get(0).getIndex();
    if (!optionalIndex.getHasValue()) {
      return RecyclerView.NO_POSITION;
    }
    return optionalIndex.getValue();
  }

  @NonNull
  public Bundle saveState() {
    final Bundle bundle = new Bundle();
    final ArrayList<Integer> indices = new ArrayList<>(mSelectedIds.size());
    final ArrayList<String> identifiers = new ArrayList<>(mSelectedIds.size());
    for (int i = 0; i < mSelectedIds.size(); i++) {
      final RecyclerSelectedItem selectedItem = mSelectedIds.get(i);
      // Indices and identifiers are stored as two parallel lists, with -1 standing for a missing
      // index.
      indices.add(selectedItem.getIndex().getHasValue() ? selectedItem.getIndex().getValue() : -1);
      identifiers.add(selectedItem.getIdentifier());
    }
    bundle.putIntegerArrayList(SELECTED_STATE_INDEXES, indices);
    bundle.putStringArrayList(SELECTED_STATE_IDS, identifiers);
    bundle.putSerializable(SELECTION_MODE, mSelectionMode);
    bundle.putInt(MAXIMUM_NUMBER_OF_SELECTIONS, mSelectionsMaximum);
    return bundle;
  }

  public void restoreState(@NonNull Bundle savedInstanceState) {
    mSelectionMode = (SelectionMode) savedInstanceState.getSerializable(SELECTION_MODE);
    if (mSelectionMode == null) {
      mSelectionMode = SelectionMode.None;
    }
    mSelectionsMaximum = savedInstanceState.getInt(MAXIMUM_NUMBER_OF_SELECTIONS, UNLIMITED_NUMBER_OF_SELECTIONS);
    final ArrayList<Integer> selectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_STATE_INDEXES);
    final ArrayList<String> selectedIdentifiers = savedInstanceState.getStringArrayList(SELECTED_STATE_IDS);
    mSelectedIds.clear();
    // If either list is absent or the two differ in length, every saved selection is dropped
    // rather than paired wrongly.
    int selectedListSize = (selectedIndices == null || selectedIdentifiers == null || selectedIndices.size() != selectedIdentifiers.size()) ? 0 : selectedIndices.size();
    for (int i = 0 ; i < selectedListSize; i++) {
      mSelectedIds.add(new RecyclerSelectedItem(selectedIdentifiers.get(i), selectedIndices.get(i) >= 0 ? Optional.strict(selectedIndices.get(i)) : Optional.missing()));
    }
    // notifyDataChanged then recomputes every index from its identifier, so a restored index is
    // replaced by the item's current position.
    notifyDataChanged();
  }

  /**
   * The identifiers are appended to the current selection without clearing it, removing
   * duplicates, checking the mode or cap, or refreshing rows. Their indices stay missing until the
   * next notifyDataChanged.
   */
  public void setSelectedIds(final String[] uniqueIdentifiers) {
    if (uniqueIdentifiers == null) {
      return;
    }
    for (int i = 0; i < uniqueIdentifiers.length; i++) {
      mSelectedIds.add(new RecyclerSelectedItem(uniqueIdentifiers[i], Optional.missing()));
    }
  }

  public void clearSelections() {
    deselectAll(false);
  }

  protected int getBrandColor() {
    return mBrandColor;
  }

  public void setMaximumReachedMessage(String maximumReachedMessage) {
    mMaximumReachedMessage = maximumReachedMessage;
  }

  protected Drawable createCheckMark() {
    // The tint colour is read from settings on every call, unlike the brand colour, which is read
    // once in the constructor.
    final int brandTintColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandTint));
    return DrawableUtilsKt.tintWithColorProper(AppCompatResources.getDrawable(BriaGraph.application, R.drawable.ic_checkmark), brandTintColor);
  }

  private void deselectAllUponExitingSelectableMode(SelectionMode selectionMode) {
    // Selections are cleared only when moving from Single or Multi into None. Switching between
    // Single and Multi keeps them.
    if (selectionMode != mSelectionMode && selectionMode == SelectionMode.None) {
      deselectAll(false);
    }
  }

  private void deselectAll(boolean selectNewSingleItem){
    // The list is copied before it is cleared so that each previously selected row can still be
    // refreshed individually. The other branch clears the list and refreshes the whole list
    // instead.
    if (selectNewSingleItem) {
      // Single mode, when we select new item we deselect any previous item.
      // Here we update the views of deselected items and not entire data set.
      final List<RecyclerSelectedItem> selectedItems = ListUtils.copy(mSelectedIds);
      mSelectedIds.clear();
      for (int i = 0; i < selectedItems.size(); i++) {
        final Optional<Integer> itemIndex = selectedItems.get(i).getIndex();
        if (itemIndex.getHasValue()) {
          notifyDataChanged(itemIndex.getValue());
        }
      }
    }
    else {
      mSelectedIds.clear();
      notifyDataChanged();
    }
  }

  /**
   * This is a linear scan over the current items, skipping null ones. It returns -1, the same
   * value as AdapterView.INVALID_POSITION, when no item has the identifier.
   */
  private int getItemIndex(final String uniqueIdentifier) {
    final int dataSize = getItemCount();
    for (int i = 0; i < dataSize; i++) {
      final DataType item = mDataProvider.getItemAt(i);
      if (item != null && item.getUniqueIdentifier().equals(uniqueIdentifier)) {
        return i;
      }
    }
    return -1;
  }

  private boolean maximumReached() {
    // The check is an exact equality, so with the unlimited value of -1 it never fires.
    if (mSelectedIds.size() != mSelectionsMaximum) {
      return false;
    }
    final Application application = BriaGraph.application;
    // Without an application context the message cannot be shown, but the cap is still enforced.
    if (application == null) {
      return true;
    }
    Toast.makeText(application, mMaximumReachedMessage, Toast.LENGTH_SHORT).show();
    return true;
  }

  private void updateIndicesOfSelectedIds() {
    final List<RecyclerSelectedItem> selectedItems = ListUtils.copy(mSelectedIds);
    // Each entry is rebuilt with a fresh index. Entries whose items have disappeared are kept with
    // a missing index, so they still count toward the cap and are still returned by
    // getSelectedIds.
    mSelectedIds.clear();
    for (int i = 0; i < selectedItems.size(); i++) {
      final String identifier = selectedItems.get(i).getIdentifier();
      final int index = getItemIndex(identifier);
      if (index != AdapterView.INVALID_POSITION) {
        mSelectedIds.add(new RecyclerSelectedItem(identifier, Optional.strict(index)));
      }
      else {
        mSelectedIds.add(new RecyclerSelectedItem(identifier, Optional.missing()));
      }
    }
  }
}
