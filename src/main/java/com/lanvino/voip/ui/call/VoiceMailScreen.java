/*
 * Shows the presenter's accounts by nickname and refreshes the list on create and on each
 * status-updated event received between onStart and onStop. A tap passes the tapped nickname to
 * the presenter's callVoiceMail; a null result dismisses the hosting dialog and a message is shown
 * as a long toast.
 */
package com.lanvino.voip.ui.call;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the enabled SIP accounts; picking one calls its voicemail. A failed call shows the reason
 * and keeps the list open.
 */
@Layout(R.layout.voice_mail_screen)
public class VoiceMailScreen<Presenter extends VoiceMailPresenter> extends AbstractScreen<Presenter> {

    @InjectView(R.id.voice_mail_account_list) private ListView mAccountList;
    @InjectView(R.id.voice_mail_empty) private TextView mEmptyView;

    private ArrayAdapter<String> mAdapter;

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty; updateAccounts fills it, and the list is driven only through this adapter.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        mAccountList.setAdapter(mAdapter);
        // Shown instead of the list when the adapter has no rows.
        mAccountList.setEmptyView(mEmptyView);
        mAccountList.setOnItemClickListener((parent, view, position, id) -> {
            // The presenter gets the nickname, not an Account, and returns an error message or
            // null on success.
            String error = getPresenter().callVoiceMail(mAdapter.getItem(position));
            if (error != null) {
                toastLong(error);
            } else {
                dismissScreenHolderDialog();
            }
        });
        // Filled once here because presenter events arrive only while subscribed, from onStart on.
        updateAccounts();
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle bundle) {
        super.onStart(bundle);
        getPresenter().subscribe(this);
    }

    @MainThread
    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        // Undoes the subscription made in onStart.
        getPresenter().unsubscribe();
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if (event.getType() == VoiceMailPresenter.VoiceMailPresenterEvents.VM_STATUS_UPDATED) {
            updateAccounts();
        }
    }

    private void updateAccounts() {
        List<String> nicknames = new ArrayList<>();
        for (Account account : getPresenter().getAccountList()) {
            nicknames.add(account.getNickname());
        }
        // The whole list is rebuilt from the presenter on each call, so removed accounts disappear
        // too.
        mAdapter.clear();
        mAdapter.addAll(nicknames);
    }

    @Override
    public String getTitle() {
        return getString(R.string.tVoiceMail);
    }

    @NonNull
    @Override
    public Class<Presenter> getPresenterClass() {
        // The class literal has no type argument, so an unchecked cast yields Class<Presenter>.
        return (Class<Presenter>) VoiceMailPresenter.class;
    }
}
