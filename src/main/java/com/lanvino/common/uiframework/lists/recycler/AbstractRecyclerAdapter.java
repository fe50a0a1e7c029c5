/*
 * Provides a RecyclerView adapter base that wraps every item layout in a shared template, tracks
 * one selected position and routes item clicks back to caller listeners. onCreateViewHolder
 * inflates the template and the per-type layout, gets a holder from provideNewViewHolder, sets up
 * selection and listeners, and then calls onNewViewHolderReady. onBindViewHolder records the
 * holder by position and leaves content to onUpdateNeeded. A tap runs holder.onClick, then the
 * adapter's onItemClick, which stores the selection, recolors tracked holders and calls the
 * caller's listener through a decorator that catches its exceptions. Items come from an optional
 * ISimpleDataProvider. The notifyData methods re-post themselves to the main thread and re-apply
 * listeners after each notification.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.ThreadExecutors;

import java.lang.ref.WeakReference;

/**
 * Class for representing adapters of {@link RecyclerView}
 *
 * @param <DataType> type of data it uses to fill view-holders
 * @param <VH>       type of view-holders which it creates
 */
public abstract class AbstractRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends RecyclerView.Adapter<VH>
        implements OnRecyclerItemClickListener {

    private static final String TAG = "AbstractRecyclerAdapter";

    /**
     * Holders keyed by the position they were last bound to; a recycled holder can stay under an
     * old key, so selection passes compare getAdapterPosition rather than the key.
     */
    protected SparseArrayCompat<VH> mViewHolders;

    /**
     * Indexed directly by viewType, so getItemViewType must return 0 to length-1; RecyclerView's
     * default type of 0 picks the first layout.
     */
    private int[] mLayoutIds;
    /**
     * Set on click even when selection is not kept, but getSelectedIndex hides it unless
     * mKeepSelection is true.
     */
    private int mSelectedIndex = RecyclerView.NO_POSITION;
    private boolean mKeepSelection;
    private OnRecyclerItemClickListener mClickListener;
    private OnRecyclerItemLongClickListener mLongClickListener;

    protected ISimpleDataProvider<DataType> mDataProvider;

    public AbstractRecyclerAdapter(int layoutId) {
        this(new int[]{layoutId});
    }

    public AbstractRecyclerAdapter(int... layoutIds) {
        this(null, layoutIds);
    }

    /**
     * Both shorter constructors end here with a null provider, so getItemCount is 0 until
     * setDataProvider is called.
     */
    public AbstractRecyclerAdapter(@Nullable ISimpleDataProvider<DataType> dataProvider, int... layoutIds) {
        mLayoutIds = layoutIds;
        mViewHolders = new SparseArrayCompat<>();
        mDataProvider = dataProvider;
    }

    @NonNull
    @Override
    public final VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The template is inflated first, and the item layout is placed at index 0 of its
        // recycler_item_container child, which is where AbstractViewHolder looks for its selector
        // view.
        View container = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_template, parent, false);
        View content = LayoutInflater.from(parent.getContext()).inflate(mLayoutIds[viewType], parent, false);

        ViewGroup selectorView = (ViewGroup) container.findViewById(R.id.recycler_item_container);
        selectorView.addView(content, 0);

        // The subclass receives the template root, not the inflated layout, as the holder's
        // itemView.
        VH holder = provideNewViewHolder(container, viewType);

        if (holder.hasDivider())
            container.setBackgroundColor(parent.getContext().getResources().getColor(R.color.gray_lighter));
        else
            container.setBackgroundColor(Color.TRANSPARENT);

        if (!holder.hasBackground())
            selectorView.setBackgroundColor(Color.TRANSPARENT);

        // A selector is only shown when the holder has a listener reference and the adapter has at
        // least one caller listener; with neither listener set, items get no click background.
        boolean viewClickability = holder.isClickable() || holder.isLongClickable();
        boolean selectionUseable = mClickListener != null || mLongClickListener != null;
        holder.setKeepSelection(mKeepSelection);
        holder.setHasSelector(viewClickability && selectionUseable);
        // The adapter itself, not the caller's listener, goes into the holder, so that onItemClick
        // can update the selection before forwarding.
        holder.setOnClickListener(mClickListener == null ? null : this);
        holder.setOnLongClickListener(mLongClickListener);

        // Runs after selection and listener setup, so the subclass sees a fully configured holder.
        onNewViewHolderReady(holder, viewType);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Selection is re-derived on every bind because recycled holders may still carry the
        // highlight of another position.
        if (mKeepSelection && position == mSelectedIndex) {
            holder.setSelected(true);
        } else {
            holder.setSelected(false);
        }

        // Recorded before onUpdateNeeded so that later selection and listener passes reach this
        // holder.
        mViewHolders.put(position, holder);

        onUpdateNeeded(holder, position);

        // Recomputed after onUpdateNeeded because the subclass may have changed the holder's
        // listeners while binding.
        boolean viewClickability = holder.isClickable() || holder.isLongClickable();
        boolean selectionUseable = mClickListener != null || mLongClickListener != null;
        holder.setHasSelector(viewClickability && selectionUseable);
    }

    @Override
    @CallSuper
    public void onItemClick(View view, int position) {
        // With selection off, the index is cleared, and the pass below deselects the holder that
        // onClick just marked selected.
        if (mKeepSelection)
            mSelectedIndex = position;
        else
            mSelectedIndex = RecyclerView.NO_POSITION;

        updateSelectionForViewHolders(mSelectedIndex);

        if (mClickListener != null) {
            mClickListener.onItemClick(view, position);
        }
    }

    /**
     * Visits every tracked holder; with mKeepSelection false, all of them end up deselected,
     * whatever selectionIndex is.
     */
    private void updateSelectionForViewHolders(int selectionIndex) {
        for (int i = 0, holdersCnt = mViewHolders.size(); i < holdersCnt; i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            if (mKeepSelection && holder.getAdapterPosition() == selectionIndex)
                holder.setSelected(true);
            else
                holder.setSelected(false);
        }
    }

    /**
     * Stores the index even when selection is not kept; it only shows up once
     * setKeepSelection(true) runs.
     */
    public final void setSelectedIndex(int position) {
        this.mSelectedIndex = position;
        updateSelectionForViewHolders(mSelectedIndex);
    }

    /**
     * getting the last item that has been selected by user
     */
    public int getSelectedIndex() {
        // For example, after a click on position 4 with selection off, this returns NO_POSITION.
        if (mKeepSelection)
            return mSelectedIndex;
        else return RecyclerView.NO_POSITION;
    }

    /**
     * using this flag will enable to keep chosen item selected in recycler view
     * this functionality is up to use and this flag just asks
     * the adapter to keep his item on recycler highlighted and
     * the underneath structure to manage this item to be highlighted
     */
    public final boolean getKeepSelection() {
        return mKeepSelection;
    }

    /**
     * setting keeping highlighted is true
     * will toggle the bool and change selection state of current {@link ViewHolder}
     */
    public final void setKeepSelection(boolean keepSelection) {
        // Does nothing when the flag is unchanged, so holders are not recolored needlessly.
        if (mKeepSelection != keepSelection) {
            mKeepSelection = keepSelection;

            for (int i = 0, holdersCnt = mViewHolders.size(); i < holdersCnt; i++) {
                AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
                holder.setKeepSelection(keepSelection);
            }

            // Turning selection off forgets the index, so turning it back on does not restore the
            // old highlight.
            if (!mKeepSelection)
                mSelectedIndex = RecyclerView.NO_POSITION;

            updateSelectionForViewHolders(mSelectedIndex);
        }
    }

    @Nullable
    public final ISimpleDataProvider<DataType> getDataProvider() {
        return mDataProvider;
    }

    /**
     * set new data provider
     */
    public final void setDataProvider(@Nullable ISimpleDataProvider<DataType> provider) {
        // Notification goes through notifyDataChanged, so setting a provider from a background
        // thread is re-posted to the main thread.
        mDataProvider = provider;
        notifyDataChanged();
    }

    @Nullable
    public final IFilterableDataProvider<DataType> getAdvancedDataProvider() {
        // Returns null when there is no provider or the provider does not implement
        // IFilterableDataProvider.
        return mDataProvider instanceof IFilterableDataProvider ? (IFilterableDataProvider<DataType>) mDataProvider : null;
    }

    /**
     * set new view-holders for each layout
     *
     * @param itemView     in case you need to customize item-view
     * @param viewTypeRqId type of viewHolder
     * @return your new view-holder
     */
    protected abstract VH provideNewViewHolder(View itemView, int viewTypeRqId);

    /**
     * called once new holder is created
     * inflate all fields of the holder from layout here
     */
    protected abstract void onNewViewHolderReady(VH holder, int viewType);

    /**
     * Fills the holder's views for the item at position, usually via getItemAt or tryGetItemAt.
     */
    protected abstract void onUpdateNeeded(VH holder, int position);

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Detaching drops tracked holders and both caller listeners, so clicks stay inert until
        // the listeners are set again.
        super.onDetachedFromRecyclerView(recyclerView);

        cleanup();
    }

    @Override
    public int getItemCount() {
        return getDataProvider() == null ? 0 : getDataProvider().getItemsCount();
    }

    /**
     * get item using the data provider
     */
    @Nullable // if the position is out of bounds
    protected DataType getItemAt(int position) {
        // For example, with 3 items and position 5, the message reads "[0, 2]"; with an empty or
        // missing provider, it reads "[0, -1]" and null is returned.
        int count = getItemCount();
        if (position < 0 || count <= position) {

            String msg = "The position [" + position + "] is out of bounds [0, " + (count - 1) + "]. Cannot get item.";
            CrashInDebug.with(TAG, msg);
            return null;
        }

        // Reached only when count is above zero, which means mDataProvider is non-null here.
        return mDataProvider.getItemAt(position);
    }

    /**
     * get item using the data provider
     */
    public Optional<DataType> tryGetItemAt(int position) {
        // Unlike getItemAt, a missing provider is not reported; it just yields an empty result.
        if (mDataProvider == null)
            return Optional.missing();

        if (position < 0) {
            CrashInDebug.with(TAG, "Position: " + position);
            return Optional.missing();
        }

        if (position >= mDataProvider.getItemsCount()) {
            CrashInDebug.with(TAG, "Position: " + position + " Item count: " + mDataProvider.getItemsCount());
            return Optional.missing();
        }

        // A null item from the provider also becomes an empty Optional.
        return Optional.fromNullable(mDataProvider.getItemAt(position));
    }

    /**
     * Clears all resources, which are open by adapter
     */
    public void cleanup() {
        mViewHolders.clear();
        mClickListener = null;
        mLongClickListener = null;
    }

    /**
     * Set listener to track the click events on the items of this {@link android.support.v7.widget.RecyclerView.Adapter}
     * Decorates your listener to reduce crash risk
     *
     * @param listener if given null, clicking will be impossible on all items of this adapter
     */
    public void setOnItemClickListener(@Nullable OnRecyclerItemClickListener listener) {
        // Wraps the listener once; decorate returns an existing ClickDecorator unchanged, so
        // re-applying listeners never nests wrappers.
        mClickListener = decorate(listener);

        // Adding or removing one listener can turn the selector on or off for every tracked
        // holder.
        boolean selectionUseable = mClickListener != null || mLongClickListener != null;
        for (int i = 0, holdersCnt = mViewHolders.size(); i < holdersCnt; i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            boolean viewClickability = holder.isClickable() || holder.isLongClickable();

            holder.setHasSelector(viewClickability && selectionUseable);
            holder.setOnClickListener(holder.isClickable() ? this : null);
        }
    }

    /**
     * Set listener to track the long-click events on the items of this {@link android.support.v7.widget.RecyclerView.Adapter}
     * Decorates your listener to reduce crash risk
     *
     * @param listener if given null, long-clicking will be impossible on all items of this adapter
     */
    public void setOnItemLongClickListener(@Nullable OnRecyclerItemLongClickListener listener) {
        // Like setOnItemClickListener, but the decorated caller listener goes straight into each
        // holder, because long clicks need no selection step.
        mLongClickListener = decorate(listener);

        boolean selectionUseable = mClickListener != null || mLongClickListener != null;
        for (int i = 0, holdersCnt = mViewHolders.size(); i < holdersCnt; i++) {
            AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
            boolean viewClickability = holder.isClickable() || holder.isLongClickable();

            holder.setHasSelector(viewClickability && selectionUseable);
            holder.setOnLongClickListener(holder.isLongClickable() ? mLongClickListener : null);
        }
    }

    /**
     * Re-applies the current listeners to all tracked holders, including any created or rebound
     * since they were first set.
     */
    private void resetClickListeners() {
        setOnItemClickListener(mClickListener);
        setOnItemLongClickListener(mLongClickListener);
    }

    public void notifyDataChanged() {
        // Off the main thread, the call is reported and then repeated on the foreground executor
        // with the same arguments; only the main-thread run notifies RecyclerView. The same
        // pattern is used by every overload below.
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(this::notifyDataChanged);
            return;
        }

        // Listeners are re-applied after notifying because the notification can change which
        // holders are bound.
        notifyDataSetChanged();
        resetClickListeners();
    }

    public void notifyDataInserted(int position) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataInserted(position));
            return;
        }

        notifyItemInserted(position);
        resetClickListeners();
    }

    public void notifyDataInserted(int position, int itemCount) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataInserted(position, itemCount));
            return;
        }

        notifyItemRangeInserted(position, itemCount);
        resetClickListeners();
    }

    public void notifyDataRemoved(int position) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataRemoved(position));
            return;
        }

        notifyItemRemoved(position);
        resetClickListeners();
    }

    public void notifyDataRemoved(int position, int itemCount) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataRemoved(position, itemCount));
            return;
        }

        notifyItemRangeRemoved(position, itemCount);
        resetClickListeners();
    }

    public void notifyDataChanged(int position) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataChanged(position));
            return;
        }

        notifyItemChanged(position);
        resetClickListeners();
    }

    public void notifyDataChanged(int position, int itemCount) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataChanged(position, itemCount));
            return;
        }

        notifyItemRangeChanged(position, itemCount);
        resetClickListeners();
    }

    public void notifyDataChanged(int position, @Nullable Object payload) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataChanged(position, payload));
            return;
        }

        notifyItemChanged(position, payload);
        resetClickListeners();
    }

    public void notifyDataMoved(int fromPosition, int toPosition) {
        if (!AndroidUtils.isThisMainThread()) {
            CrashInDebug.with(TAG, "Should not update recycler from background threads.");
            ThreadExecutors.scheduleForegroundWork(() -> notifyDataMoved(fromPosition, toPosition));
            return;
        }

        notifyItemMoved(fromPosition, toPosition);
        resetClickListeners();
    }

    /**
     * Returns null for null, and returns the listener unchanged when it is already a
     * ClickDecorator.
     */
    private OnRecyclerItemClickListener decorate(OnRecyclerItemClickListener listener) {
        if (listener == null) {
            return null;
        }
        if (listener instanceof ClickDecorator) {
            return listener;
        }
        return new ClickDecorator(listener);
    }

    /**
     * Same rule as the click variant, using LongClickDecorator.
     */
    private OnRecyclerItemLongClickListener decorate(OnRecyclerItemLongClickListener listener) {
        if (listener == null) {
            return null;
        }
        if (listener instanceof LongClickDecorator) {
            return listener;
        }
        return new LongClickDecorator(listener);
    }

    /**
     * Base holder that paints selection and click backgrounds on the item layout inside the
     * template and forwards clicks through weakly held listeners.
     */
    public abstract static class AbstractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Opaque ARGB colors used for the unselected background and text.
         */
        private static final int DEFAULT_BACK = 0xFFF6F6F6;
        private static final int DEFAULT_FORE = 0xFF202020;

        /**
         * Replaced with the configured selection color while keep-selection is on.
         */
        private int mSelectorBack = DEFAULT_BACK;
        private int mTextColor = DEFAULT_FORE;

        private WeakReference<OnRecyclerItemClickListener> mClickListener;
        private WeakReference<OnRecyclerItemLongClickListener> mLongClickListener;

        private WeakReference<Drawable> mBackgroundSelector;
        private Drawable mBackgroundSelectorDrawable;

        private boolean mIsSelected;
        private boolean mKeepSelection;
        private boolean mHasSelector;

        private View mContent;
        private View mSelectorView;

        protected AbstractViewHolder(View itemView) {
            super(itemView);

            // A ViewGroup with more than one child is rejected; the cast below also requires
            // itemView to be a ViewGroup.
            if (itemView instanceof ViewGroup)
                if (((ViewGroup) itemView).getChildCount() > 1)
                    throw new IllegalArgumentException("itemView must be in a single container");
            // This is the child at index 0 of recycler_item_container, which for holders from
            // onCreateViewHolder is the inflated item layout; it must be set before
            // createBackgroundSelector reads its background.
            mSelectorView = ((ViewGroup) itemView.findViewById(R.id.recycler_item_container)).getChildAt(0);
            mContent = ((ViewGroup) itemView).getChildAt(0);
            // A strong reference is also held, so the selector drawable is still present when
            // setHasSelector needs it.
            mBackgroundSelectorDrawable = createBackgroundSelector();
            mBackgroundSelector = new WeakReference<>(mBackgroundSelectorDrawable);
        }

        private Drawable createBackgroundSelector() {
            // OR-ing in 0xFF000000 forces full alpha on the configured selection color. The
            // drawable takes its bounds from the selector view's background, or from itemView's
            // when that is null.
            return Coloring.createBackgroundDrawable(0,
                    Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorSelection)) | 0xFF000000,
                    mSelectorView.getBackground() == null ? itemView.getBackground().getBounds() : mSelectorView.getBackground().getBounds());
        }

        /**
         * the flag indicates whether the view-holder remains outlined after choose or not
         */
        public void setKeepSelection(boolean keepSelection) {
            // Only a real on/off change acts; turning off also clears the selected state and
            // restores the default colors.
            if (mKeepSelection && !keepSelection) {

                mIsSelected = false;
                mSelectorBack = DEFAULT_BACK;
                mTextColor = DEFAULT_FORE;
                mKeepSelection = false;

                updateSelection();

            } else if (!mKeepSelection && keepSelection) {

                // The selection color comes from settings when keep-selection is turned on, and
                // the text color is derived from it to contrast.
                mSelectorBack = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorSelection)) | 0xFF000000;
                mTextColor = Coloring.getContrastColor(mSelectorBack);
                mKeepSelection = true;

                updateSelection();
            }
        }

        /**
         * this property will allow the view-holder to respond to click on {@link RecyclerView} level
         * <p>
         * if item has listeners will enable selection and view-holder will be clickable
         */
        public void setHasSelector(boolean hasSelector) {
            // Acts only on a transition. In both directions, the background is left alone while
            // the item shows a kept selection, so the highlight survives.
            if (mHasSelector && !hasSelector) {
                // the selector is outlined and we need to remove the outline

                mSelectorView.setOnClickListener(null);
                mSelectorView.setOnLongClickListener(null);
                if (!mKeepSelection || !mIsSelected) {
                    mSelectorView.setBackgroundColor(DEFAULT_BACK);
                }

            } else if (!mHasSelector && hasSelector) {
                // the selector is not outlined and we need to add a selection background

                if (!mKeepSelection || !mIsSelected) {
                    mSelectorView.setBackground(mBackgroundSelector.get());
                }
                mSelectorView.setOnClickListener(this);
                mSelectorView.setOnLongClickListener(this);
            }

            // Stored after the branches, because they test the previous value.
            mHasSelector = hasSelector;
            mSelectorView.setClickable(mHasSelector);
        }

        /**
         * ensures that selection notifies the correct version of selection
         */
        private void updateSelection() {
            recolorBackground();
            recolorTexts(mSelectorView);
        }

        /**
         * will change the color of view-holder selector background
         * and update its state flag
         */
        private void recolorBackground() {
            // Otherwise mHasSelector is flipped so that setHasSelector sees a transition back to
            // its current value. If it was true, the call re-applies the selector drawable and
            // listeners; if false, it resets to DEFAULT_BACK and clears listeners. Either way, the
            // unselected look matches the current selector state.
            if (mKeepSelection && mIsSelected) {
                mSelectorView.setBackgroundColor(mSelectorBack);
            } else {
                mHasSelector = !mHasSelector;
                setHasSelector(!mHasSelector);
            }
        }

        /**
         * helper method for recursively recolor all textView of the item
         */
        private void recolorTexts(View view) {
            // A view tagged NO_RECOLOR is skipped together with all of its children.
            if ("NO_RECOLOR".equals(view.getTag())) {
                if (ClientConfig.get().isDebugMode())
                    Log.d(getClass().getName(), "No-coloring tag set for " + view.toString());
                return;
            }

            // Only TextViews are recolored; other leaf views are left unchanged.
            if (view instanceof TextView) {
                if (mKeepSelection && mIsSelected) {
                    ((TextView) view).setTextColor(mTextColor);
                } else {
                    ((TextView) view).setTextColor(DEFAULT_FORE);
                }
            } else if (view instanceof ViewGroup) {
                int size = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < size; i++) {
                    recolorTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /**
         * method for simulating selection or deselection of this item
         */
        public void setSelected(boolean newState) {

            // Repeated calls with the same state skip the recolor pass.
            if (mIsSelected != newState) {  // only change when state switches

                mIsSelected = newState;
                updateSelection();

            }

        }

        /**
         * True once any listener reference has been set, since the reference object, not its
         * target, is checked.
         */
        public boolean isClickable() {
            return mClickListener != null;
        }

        public boolean isLongClickable() {
            return mLongClickListener != null;
        }

        protected void setOnClickListener(OnRecyclerItemClickListener listener) {
            // Held weakly, so the holder does not keep the adapter or caller listener alive.
            mClickListener = new WeakReference<>(listener);
        }

        protected void setOnLongClickListener(OnRecyclerItemLongClickListener listener) {
            mLongClickListener = new WeakReference<>(listener);
        }

        @Override
        public void onClick(View v) {
            // Marks the holder selected before dispatch; the adapter's onItemClick then deselects
            // it again when keep-selection is off.
            setSelected(true);
            // A position of NO_POSITION (-1) means the holder is no longer bound, so the click is
            // dropped; it is also dropped when the listener has been collected.
            if (mClickListener != null && mClickListener.get() != null && getAdapterPosition() > RecyclerView.NO_POSITION) {
                mClickListener.get().onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true only when a listener received the event, so an undelivered long press
            // is left unconsumed.
            if (mLongClickListener != null && mLongClickListener.get() != null && getAdapterPosition() > RecyclerView.NO_POSITION) {
                mLongClickListener.get().onItemLongClick(v, getAdapterPosition());
                return true;
            }
            return false;
        }

        public View getContent() {
            return mContent;
        }

        /**
         * Subclasses may return false so that onCreateViewHolder makes the selector view
         * transparent.
         */
        public boolean hasBackground() {
            return true;
        }

        /**
         * When true, onCreateViewHolder paints the template root gray_lighter; when false, it
         * makes it transparent.
         */
        public boolean hasDivider() {
            return true;
        }
    }

    /**
     * Keeps an exception in the caller's click listener from escaping: it is reported to
     * CrashInDebug and a retry toast is shown.
     */
    private static class ClickDecorator implements OnRecyclerItemClickListener {

        private final OnRecyclerItemClickListener mInnerListener;

        ClickDecorator(@NonNull OnRecyclerItemClickListener listenerToDecorate) {
            mInnerListener = listenerToDecorate;
        }

        @Override
        public void onItemClick(View view, int position) {
            try {
                mInnerListener.onItemClick(view, position);
            } catch (Exception e) {
                CrashInDebug.with(TAG, e);

                Toast.makeText(view.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static class LongClickDecorator implements OnRecyclerItemLongClickListener {

        private final OnRecyclerItemLongClickListener mInnerListener;

        LongClickDecorator(@NonNull OnRecyclerItemLongClickListener listenerToDecorate) {
            mInnerListener = listenerToDecorate;
        }

        @Override
        public void onItemLongClick(View view, int position) {
            try {
                mInnerListener.onItemLongClick(view, position);
            } catch (Throwable e) {
                CrashInDebug.with(TAG, e);

                Toast.makeText(view.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
            }
        }
    }
}
