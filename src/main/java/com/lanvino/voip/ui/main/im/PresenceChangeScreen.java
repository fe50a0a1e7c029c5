/*
 * Lets the user pick their own presence status from a list and edit a free-text note, and sends
 * the changes through ImStatusChangePresenter. A click on a list item publishes the new status at
 * once. An edited note is published only in onPause, and only when its text differs from the
 * presenter's active presence. onStart subscribes to the presenter and fills the UI from
 * getActivePresence; onStop unsubscribes and clears the Rx subscriptions. The adapter's active
 * status and the EditText's text together hold the UI state, which uiToPresence turns back into an
 * OwnPresence.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.PresenceStatusAdapter;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.im.SdkStringCutter;
import com.lanvino.voip.R;
import com.jakewharton.rxbinding2.widget.RxTextView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

@Layout(R.layout.im_personal_status)
public class PresenceChangeScreen extends AbstractScreen<ImStatusChangePresenter> {
    public static String TAG = PresenceChangeScreen.class.getSimpleName();
    private CompositeDisposable mDisposables = new CompositeDisposable();
    @ColorView @InjectView(R.id.im_personal_status_recycler_view) private RecyclerView mRecyclerList;
    private PresenceStatusAdapter mAdapter;
    @ColorView @InjectView(R.id.im_personal_status_tvPresenceNote)  private TextView presenceStatusCaption;
    @InjectView(R.id.im_personal_status_flCustNoteContainer) private FrameLayout mCustomNoteContainer;
    @ColorView @Clickable @InjectView(R.id.im_personal_status_ivDelCustNote) private ImageView mDeleteCustomNoteBtn;
    @InjectView(R.id.im_personal_status_etStatusMessage) private EditText mPresenceStatusText;

    /**
     * Shows the delete button only while the note has text. A non-empty Editable is cut in place
     * to OwnPresence.PRESENCE_MAX_NOTE.
     */
    private TextWatcher mCustomNoteTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {    }

        @Override
        public void afterTextChanged(Editable s) {
            // keep the note at most 64 characters long
            if (s.length() == 0) {
                mDeleteCustomNoteBtn.setVisibility(View.INVISIBLE);
            } else {
                mDeleteCustomNoteBtn.setVisibility(View.VISIBLE);
                SdkStringCutter.INSTANCE.truncate(s, OwnPresence.PRESENCE_MAX_NOTE);
            }
        }
    };

    @NonNull @Override
    public Class<? extends ImStatusChangePresenter> getPresenterClass() {
        return ImStatusChangePresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tMyPresenceNote);
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation savedInstanceState is null, so the toolbar stays. It is hidden only
        // when restored state has "shownInPopup" set to true.
        if (savedInstanceState != null && savedInstanceState.getBoolean("shownInPopup")) {
            getToolbar().setVisibility(View.GONE);
        }

        mRecyclerList.setLayoutManager(new ScrollLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mAdapter = new PresenceStatusAdapter();
        // The adapter reads its items from the presenter's data provider, so PRESENCE_LIST_UPDATED
        // only has to call notifyDataChanged.
        mAdapter.setDataProvider(getPresenter().getDataProvider());
        mAdapter.setOnItemClickListener(new OnItemClickListener());
        mRecyclerList.setAdapter(mAdapter);

        // The watcher is attached once, here. It also fires on the programmatic setText in
        // updateUI, which keeps the delete button's visibility in step with the text.
        mPresenceStatusText.addTextChangedListener(mCustomNoteTextWatcher);
    }

    @MainThread
    @Override 
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);

        getPresenter().subscribe(this);

        // When the status can't be changed, the list is made non-clickable, and
        // OnItemClickListener also returns early.
        mRecyclerList.setClickable(getPresenter().canChangeStatus());

        updateUI();

        int visibilityId = getPresenter().isCustomNoteVisible() ? View.VISIBLE : View.GONE;
        presenceStatusCaption.setVisibility(visibilityId);
        mCustomNoteContainer.setVisibility(visibilityId);

        // Each text change maps to whether its length exceeds PRESENCE_MAX_NOTE, and only true
        // passes. throttleFirst then lets one toast through per 2-second window. For example,
        // typing five characters past the limit within one second shows a single toast. The
        // subscription is cleared in onStop, so each onStart builds a fresh one.
        mDisposables.add(RxTextView.textChangeEvents(mPresenceStatusText)
                .map(textViewTextChangeEvent -> textViewTextChangeEvent.text().length())
                .map(length -> length > OwnPresence.PRESENCE_MAX_NOTE)
                .filter(tooLong -> tooLong)
                .throttleFirst(2, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe(tooLong -> toastLong(R.string.tCustomStatusNoteMaxMeassage),
                        e -> CrashInDebug.with(TAG, e)));
    }

    @MainThread
    @Override
    public void onStop(boolean changingConfigurations) {
        getPresenter().unsubscribe();
        // clear rather than dispose keeps the CompositeDisposable usable for the next onStart.
        mDisposables.clear();
        super.onStop(changingConfigurations);
    }

    @MainThread
    @Override
    public void onResume() {
        super.onResume();

        // When presence is disabled, the screen navigates up after a 500 ms delay.
        if (!getPresenter().isPresenceEnabled())
            post(() -> getCoordinator().flow().goUp(), 500);
    }

    @MainThread
    @Override
    public void onPause(boolean finishing) {
        super.onPause(finishing);

        // TextUtils.equals also treats two null notes as equal. For example, an active note "Away"
        // and a field "Away" publish nothing, while a field "Lunch" publishes "Lunch" with the
        // adapter's current status.
        OwnPresence oldPresence = getPresenter().getActivePresence();
        OwnPresence newPresence = uiToPresence();
        if (!TextUtils.equals(oldPresence.getRealPresenceNote(), newPresence.getRealPresenceNote())) { // not need to publish if only status changed - it is already done by changing list selection
            getPresenter().publishPresence(newPresence);
        }
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // The cast assumes every event this screen receives uses the
        // ImStatusChangePresenter.Events type.
        ImStatusChangePresenter.Events eventType = (ImStatusChangePresenter.Events) event.getType();
        switch (eventType) {
        case PRESENCE_UPDATED_IN_CONTROLLERS:
            OwnPresence own = getPresenter().getActivePresence();
            mAdapter.setActiveStatus(own.getStatus());
            // While the field has focus, an incoming update does not overwrite the note, so the
            // user's unsaved edit is kept.
            if (!mPresenceStatusText.hasFocus()) {
                mPresenceStatusText.setText(own.getRealPresenceNote());
            }
            break;
        case TOAST:
            // TOAST events are expected to carry a String as their data.
            toastLong((String) event.getData());
            break;
        case PRESENCE_LIST_UPDATED:
            mAdapter.notifyDataChanged();
            updateUI();
            break;
        default:
            break;
        }
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        // Clearing the text fires the watcher, which then hides this delete button.
        if (view.getId() == R.id.im_personal_status_ivDelCustNote)
            mPresenceStatusText.getText().clear();

        super.onClick(view);
    }

    /**
     * Unlike the event handler, this overwrites the note unconditionally. It then clears focus, so
     * later PRESENCE_UPDATED events may refresh the field again.
     */
    private void updateUI() {
        final OwnPresence activePresence = getPresenter().getActivePresence();
        mAdapter.setActiveStatus(activePresence.getStatus());
        mPresenceStatusText.setText(activePresence.getRealPresenceNote());
        mPresenceStatusText.clearFocus();
    }

    /**
     * Builds the presence from the adapter's selected status and the note text as currently typed.
     */
    private OwnPresence uiToPresence() {
        EPresenceStatus status = mAdapter.getActiveStatus();
        CharSequence note = mPresenceStatusText.getText();
        return new OwnPresence(status, note.toString());
    }

    class OnItemClickListener implements OnRecyclerItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            if (!getPresenter().canChangeStatus())
                return;

            Optional<EPresenceStatus> tryGetItem = mAdapter.tryGetItemAt(position);
            // A position with no item is ignored, and the adapter is refreshed to match its data.
            if (!tryGetItem.getHasValue()) {
                mAdapter.notifyDataChanged();
                return;
            }

            EPresenceStatus newStatus = tryGetItem.getValue();
            // Clicking the status that is already active publishes nothing.
            if (mAdapter.getActiveStatus() == newStatus)
                return;

            mAdapter.setActiveStatus(newStatus);

            // The published presence also carries the note text as it stands in the field, even if
            // it has not been saved yet.
            OwnPresence presence = uiToPresence();
            getPresenter().publishPresence(presence);
        }
    }
}
