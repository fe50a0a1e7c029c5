/*
 * Shows the send-log dialog and rebuilds its views from the presenter's state each time refresh
 * runs. onStart draws the current state, subscribes to the presenter's REFRESH events and sets the
 * screen-recording checkbox, and onStop unsubscribes. Each button maps to one presenter call: yes
 * starts a send with the checkbox value, cancel asks for an abort, ok resets the presenter and
 * closes the dialog, no only closes it, and share passes the reference id to a system chooser. The
 * checkbox value survives a restart only if it was visible when the state was saved.
 */
package com.lanvino.voip.ui.main.settings.sendlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

@Layout(R.layout.send_log)
public class SendLogScreen extends AbstractScreen<SendLogPresenter>
{
    private static final String TAG = "SendLogScreen";
    /**
     * Bundle key for the checkbox. onSaveState writes it only while the checkbox is visible.
     */
    private static final String KEY_CHECK_SENDREC = "checkbox_send_recording";

    @ColorView(fore = ESetting.ColorBlack, tag=5)
    @InjectView(R.id.send_log_title)
    private TextView mTitle;

    @InjectView(R.id.send_log_message_container)
    private LinearLayout mMessageContainer;

    @InjectView(R.id.send_log_message)
    private TextView mMessage;

    @InjectView(R.id.send_log_screenrec)
    private CheckBox mScreenRec;

    @InjectView(R.id.send_log_progress_container)
    private LinearLayout mProgressContainer;

    @ColorView(fore = ESetting.ColorBrandTint)
    @InjectView(R.id.send_log_progress_bar)
    private ProgressBar mProgressBar;

    @InjectView(R.id.send_log_progress_message)
    private TextView mProgressMessage;

    @InjectView(R.id.send_log_ref_id)
    private TextView mRefId;

    @Clickable
    @ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.send_log_buttons_yes)
    private TextView mYesBtn;

    @Clickable
    @ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.send_log_buttons_no)
    private TextView mNoBtn;

    @Clickable
    @ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.send_log_buttons_ok)
    private TextView mOkBtn;

    @Clickable
    @ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.send_log_buttons_cancel)
    private TextView mCancelBtn;

    @Clickable
    @ColorView(back = ESetting.ColorWhite, fore = ESetting.ColorBrandTint, tag=16)
    @InjectView(R.id.send_log_buttons_share)
    private TextView mShareBtn;

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState){
        Log.d(TAG, "onStart");
        super.onStart(savedInstanceState);

        // Draws the presenter's current state before subscribing, so a send that finished while
        // the screen was stopped is shown right away.
        refresh();

        getPresenter().subscribe(this);

        boolean screenRecording = getPresenter().canPreviewScreenRecording();

        // if savedInstanceState doesn't contain KEY_CHECK_SENDREC, then use the default
        // value which is true if the platform can preview its recordings
        if ( savedInstanceState != null  && savedInstanceState.containsKey(KEY_CHECK_SENDREC)) {
            // The false default is never used, because the key was checked just above.
            screenRecording = savedInstanceState.getBoolean(KEY_CHECK_SENDREC, false);
        }
        // When preview is not possible, the checkbox stays hidden and defaults to unchecked, so
        // sendLog then receives false unless a saved value says otherwise.
        mScreenRec.setChecked(screenRecording);
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing){
        Log.d(TAG, "onStop");
        getPresenter().unsubscribe();
        super.onStop(isFinishing);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        if(SendLogPresenter.Events.REFRESH == event.getType()) refresh();
    }

    private void refresh()
    {
        mTitle.setText(R.string.tSendingLogTitle);

        // Common defaults are set first, and each case below changes only what differs. That is
        // why Canceled and Error keep the message container and show the presenter's message.
        mProgressContainer.setVisibility(View.GONE);
        mMessageContainer.setVisibility(View.VISIBLE);
        mMessage.setText(getPresenter().getMessage());
        mProgressMessage.setText(getPresenter().getProgressMessage());
        mRefId.setVisibility(View.GONE);
        mScreenRec.setVisibility(View.GONE);

        if(getScreenHolderDialog() != null)
        {
            // The dialog can't be dismissed by the back key, so it closes only through the ok or
            // no buttons.
            getScreenHolderDialog().setCancelable(false);
        }

        switch(getPresenter().getState())
        {
            case Confirmation:
                // Queries the presenter again on every Confirmation redraw, which initializes
                // ScreenRecorder each time when the feature is on.
                if (getPresenter().canPreviewScreenRecording())
                    mScreenRec.setVisibility(View.VISIBLE);
                mYesBtn.setVisibility(View.VISIBLE);
                mNoBtn.setVisibility(View.VISIBLE);
                mOkBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Progress:
                // Progress is the only state that hides the message and shows the progress text,
                // with cancel as its only button.
                mProgressContainer.setVisibility(View.VISIBLE);
                mMessageContainer.setVisibility(View.GONE);
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Canceled:
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Error:
                mTitle.setText(R.string.tSendingLogFailureTitle);
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case Success:
                mTitle.setText(R.string.tSendingLogSuccessTitle);
                // Only Success shows the reference id and the share button, both taken from
                // getRefId.
                mRefId.setVisibility(View.VISIBLE);
                mRefId.setText(getPresenter().getRefId());
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mOkBtn.setVisibility(View.VISIBLE);
                mCancelBtn.setVisibility(View.GONE);
                mShareBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    @NonNull
    public Class<? extends SendLogPresenter> getPresenterClass() {
        return SendLogPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tSendingLogTitle);
    }


    @Override
    @MainThread
    public void onClick(@NonNull View v) {
        super.onClick(v);
        if(v.getId() == R.id.send_log_buttons_ok)
        {
            // finish runs before the dialog is dismissed, so the presenter is left in Confirmation
            // with its default texts.
            getPresenter().finish();
            dismissScreenHolderDialog();
        }
        else if(v.getId() == R.id.send_log_buttons_cancel)
        {
            // The screen changes nothing here. It redraws only when the presenter fires REFRESH.
            getPresenter().cancelSendLog();
        }
        else if(v.getId() == R.id.send_log_buttons_yes)
        {
            // The checkbox state is read even when the box is hidden, in which case it holds the
            // value set in onStart.
            getPresenter().sendLog(mScreenRec.isChecked());
        }
        else if(v.getId() == R.id.send_log_buttons_no)
        {
            dismissScreenHolderDialog();
        }
        else if(v.getId() == R.id.send_log_buttons_share)
        {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getPresenter().getRefId());
            // A null chooser title lets the platform use its default title. Only the reference id
            // text is shared.
            getActivity().startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    @Override
    @MainThread
    public void onSaveState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveState");
        super.onSaveState(outState);
        // Saving only a visible checkbox means states without it, or a platform that can't
        // preview, fall back to the canPreviewScreenRecording default in onStart.
        if ((null != outState) && (View.GONE != mScreenRec.getVisibility())) {
            boolean isChecked = mScreenRec.isChecked();
            Log.d(TAG, "mScreenRec.isChecked = " + isChecked);
            outState.putBoolean(KEY_CHECK_SENDREC, isChecked);
        }
    }
}
