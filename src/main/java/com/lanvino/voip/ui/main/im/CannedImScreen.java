/*
 * Lets the user pick one canned instant message from a list and hands its text back as the screen
 * result. onCreate builds an adapter over the presenter's canned-message list. A click reads the
 * clicked item's primary text, publishes it under KEY_MESSAGE_TEXT and closes the holder dialog.
 * Presenter events are ignored.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.array.ArrayListAdapter;
import com.lanvino.common.uiframework.lists.array.ArrayListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.CannedImPresenter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

@Layout(R.layout.canned_im_selector)
public class CannedImScreen extends AbstractScreen<CannedImPresenter> implements OnRecyclerItemClickListener {
    /**
     * Result key holding the chosen message text.
     */
    public static final String KEY_MESSAGE_TEXT = "KEY_MESSAGE_TEXT";
    @InjectView(R.id.canned_im_recyclerview)
    private RecyclerView mList;
    private ArrayListAdapter mAdapter;

    @MainThread
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ArrayListAdapter(getPresenter().getCannedImList());
        mAdapter.setOnItemClickListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(final View view, final int position) {
        // The item is read from the adapter's own provider, the list it was built from in
        // onCreate, so the position matches what was shown.
        final ArrayListItem item = mAdapter.getDataProvider().getItemAt(position);
        // Sized for the single text entry.
        final Bundle resultData = new Bundle(1);
        resultData.putString(KEY_MESSAGE_TEXT, item.primaryText);
        // The result is published before the holder dialog is dismissed, so the caller gets the
        // text as the screen closes.
        publishResult(resultData);
        dismissScreenHolderDialog();
    }

    @Override
    public void onPresenterEvent(@NonNull final PresenterEvent event) {}

    @NonNull
    @Override
    public Class<? extends CannedImPresenter> getPresenterClass() {
        return CannedImPresenter.class;
    }

    @Nullable
    @Override
    public String getTitle() {
        return getString(R.string.tCannedIMTitle);
    }
}
