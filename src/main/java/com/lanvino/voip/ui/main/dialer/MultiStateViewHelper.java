/*
 * Finds a screen's list views once, in the constructor, and hands them out through getters. The
 * inner FastScroller and hideIndexLetters both act on the same index letters view, so callers can
 * toggle the index without holding that view themselves.
 */
package com.lanvino.voip.ui.main.dialer;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.kennyc.view.MultiStateView;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.voip.R;

/**
 * Looks up, in a screen's layout, the views of a contact list that has states (content, no data,
 * error): the MultiStateView, its recycler, the no-data text and the index letters beside the list.
 */
public class MultiStateViewHelper {

    private final MultiStateView mMultiStateView;
    private final RecyclerView mRecyclerView;
    private final TextView mNoDataView;
    private final IndexLettersView mIndexLettersView;
    /**
     * Created along with the helper; its method reads mIndexLettersView only when called, so it is
     * enough that the constructor assigns that field afterwards.
     */
    private final FastScroller mFastScroller = new FastScroller();

    /**
     * Each view is looked up by a fixed id in the given root, so the root's layout must contain
     * all four.
     */
    public MultiStateViewHelper(@NonNull View root) {
        mMultiStateView = root.findViewById(R.id.multi_state_view);
        mRecyclerView = root.findViewById(R.id.multi_state_recycler_view);
        mNoDataView = root.findViewById(R.id.multi_state_no_data);
        mIndexLettersView = root.findViewById(R.id.multi_state_index_letters);
    }

    @NonNull
    public MultiStateView getMultiStateView() {
        return mMultiStateView;
    }

    @NonNull
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @NonNull
    public TextView getNoDataView() {
        return mNoDataView;
    }

    @NonNull
    public IndexLettersView getIndexLettersView() {
        return mIndexLettersView;
    }

    /** The recycler's fast scroller: the alphabet index beside the list. */
    @NonNull
    public FastScroller getFastScrollerRecyclerView() {
        return mFastScroller;
    }

    /**
     * Only hides the view; unlike setAlphabetIndexerVisibility(false), it does not call
     * stopIndexing.
     */
    public void hideIndexLetters() {
        mIndexLettersView.setVisibility(View.GONE);
    }

    public class FastScroller {
        /** Hiding the alphabet index also stops its indexing of the list. */
        public void setAlphabetIndexerVisibility(boolean visible) {
            if (!visible) {
                mIndexLettersView.stopIndexing();
            }
            mIndexLettersView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
