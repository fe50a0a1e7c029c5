package com.lanvino.common.uiframework.lists.recycler;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * CursorAdapter class for binding the cursor obtained from querying the database whether with
 * CursorLoader or {@link ContentResolver#query(Uri, String[], String, String[], String)} method.
 *
 * It ensures that the {@link RecyclerView} will update itself upon insert, update, delete to
 * the database.
 *
 * The logic for how views will bind to each individual cursor row is provided by the class extending
 * this class and implementing its method {@link #onUpdateNeeded(AbstractViewHolder, Cursor)}.
 *
 * @param <DataType> The abstraction from cursor row.
 * @param <VH> ViewHolder which will be inflated with the data from cursor in
 * {@link #onUpdateNeeded(AbstractViewHolder, Cursor)}.
 */
public abstract class AbstractCursorRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
    extends AbstractRecyclerAdapter<DataType, VH> implements Filterable, CursorFilter.CursorFilterClient {

  /**
   * False while there is no cursor or after the cursor reports invalidation; while false,
   * getItemCount returns 0 and binding throws.
   */
  private boolean mDataValid;
  /**
   * Column index of BaseColumns._ID in the current cursor, or -1 when there is none.
   */
  private int mRowIDColumn;
  private Cursor mCursor;
  private CursorFilter mCursorFilter;
  private AbstractCursorRecyclerAdapter<DataType, VH>.ContentObserverImpl mChangeObserver;
  private DataSetObserver mDataSetObserver;
  private FilterQueryProvider mFilterQueryProvider;

  public AbstractCursorRecyclerAdapter(final int itemLayoutRes) {
    super(itemLayoutRes);
  }

  /**
   * Sets the row id column and, while there is no current cursor, creates fresh observers;
   * swapCursor then stores the cursor and registers the observers on it.
   */
  private void updateCursorData(final Cursor cursor) {
    final boolean cursorPresent = cursor != null;
    mRowIDColumn = (cursorPresent ? cursor.getColumnIndexOrThrow(BaseColumns._ID) : -1);
    if (mCursor == null) {
      mChangeObserver = new ContentObserverImpl();
      mDataSetObserver = new DataSetObserverImpl();
    }
  }

  @Override
  public void onBindViewHolder(final @NonNull VH holder, final int position) {
    // Validate the cursor
    if (mDataValid) {
      // The cursor is moved to the row before the base bind, so onUpdateNeeded(VH, Cursor) reads
      // the row for this position.
      if (!mCursor.moveToPosition(position)) {
        throw new IllegalStateException("Couldn't move cursor to position " + position);
      }
    }
    else {
      throw new IllegalStateException("This should only be called when the cursor is valid");
    }
    super.onBindViewHolder(holder, position);
  }

  @Override
  protected final void onUpdateNeeded(final VH viewHolder, int position) {
    onUpdateNeeded(viewHolder, mCursor);
  }

  @Override
  public int getItemCount() {
    if (mDataValid && mCursor != null && !mCursor.isClosed()) {
      return mCursor.getCount();
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(final int position) {
    // moveToPosition also fails on an out-of-range position; in that case the id is 0.
    if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
      return mCursor.getLong(mRowIDColumn);
    } else {
      return 0;
    }
  }

  @Override
  public Cursor getCursor() {
    return mCursor;
  }

  /**
   * Returns the previous cursor without closing it, or null when the same cursor is passed again.
   * Observers move from the old cursor to the new one.
   */
  public Cursor swapCursor(final Cursor newCursor) {
    if (newCursor == mCursor) {
      return null;
    }

    final Cursor oldCursor = mCursor;
    final int oldItemCount = getItemCount();
    if (oldCursor != null) {
      if (mChangeObserver != null) {
        oldCursor.unregisterContentObserver(mChangeObserver);
      }
      if (mDataSetObserver != null) {
        oldCursor.unregisterDataSetObserver(mDataSetObserver);
      }
    }
    mCursor = newCursor;
    if (newCursor != null) {
      if (mChangeObserver != null) {
        newCursor.registerContentObserver(mChangeObserver);
      }
      if (mDataSetObserver != null) {
        newCursor.registerDataSetObserver(mDataSetObserver);
      }
      // getColumnIndexOrThrow requires every new cursor to have an _ID column.
      mRowIDColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
      mDataValid = true;
      // notify the observers about the new cursor
      notifyDataSetChanged();
    } else {
      mRowIDColumn = -1;
      mDataValid = false;
      // notify the observers about the lack of a data set
      notifyItemRangeRemoved(0, oldItemCount);
    }
    return oldCursor;
  }

  @Override
  public void setCursor(final Cursor cursor, boolean closeOldCursor) {
    updateCursorData(cursor);
    // swapCursor stores the cursor, registers the observers and returns the previous cursor,
    // which is closed below when requested.
    final Cursor oldCursor = swapCursor(cursor);
    if (oldCursor != null && closeOldCursor) {
      try {
        oldCursor.close();
      }
      catch (Exception e) {
      }
    }
  }

  @Override
  public CharSequence convertToString(final Cursor cursor) {
    return cursor == null ? "" : cursor.toString();
  }

  @Override
  public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
    if (mFilterQueryProvider != null) {
      return mFilterQueryProvider.runQuery(constraint);
    }
    // Without a query provider, filtering returns the current cursor unchanged.
    return mCursor;
  }

  @Override
  public Filter getFilter() {
    if (mCursorFilter == null) {
      mCursorFilter = new CursorFilter(this);
    }
    return mCursorFilter;
  }

  public FilterQueryProvider getFilterQueryProvider() {
    return mFilterQueryProvider;
  }

  public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
    mFilterQueryProvider = filterQueryProvider;
  }

  protected abstract void onUpdateNeeded(final VH viewHolder, final Cursor cursor);

  protected abstract void onContentChanged();

  private class ContentObserverImpl extends ContentObserver {
    public ContentObserverImpl() {
      super(new Handler());
    }

    @Override
    public boolean deliverSelfNotifications() {
      return true;
    }

    @Override
    public void onChange(boolean selfChange) {
      // Content changes go only to the subclass; the adapter is not refreshed here.
      onContentChanged();
    }
  }

  private class DataSetObserverImpl extends DataSetObserver {
    @Override
    public void onChanged() {
      mDataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      final int itemCount = getItemCount();
      mDataValid = false;
      // notify the observers about the lack of a data set
      notifyItemRangeRemoved(0, itemCount);
    }
  }
}
