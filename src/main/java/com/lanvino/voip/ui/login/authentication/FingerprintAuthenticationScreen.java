/*
 * Shows a fingerprint prompt in a dialog, reacts to success and error events from its presenter,
 * and reports the outcome through a result Bundle before closing the dialog. Lifecycle calls drive
 * the presenter in order: subscribe on start, start listening on resume, stop listening and cancel
 * any pending timer on pause, and unsubscribe on stop. Each event updates the icon, status text
 * and password button at once, then schedules a 1400 ms main-thread timer for the follow-up step.
 * Only one such timer is kept, so a newer event replaces an older pending one.
 */
package com.lanvino.voip.ui.login.authentication;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * Controls the "fingerprint authentication" dialog screen.
 */
@Layout(R.layout.fingerprint_authentication_screen)
public class FingerprintAuthenticationScreen
        extends AbstractScreen<FingerprintAuthenticationScreenPresenter> {
    /**
     * Result key: true after a recognized fingerprint; false when the user picks the password
     * button or an unrecoverable error closes the dialog.
     */
    public static final String AUTHENTICATED_KEY = "FingerprintAuthenticationScreenAuthenticated";
    /**
     * Result key set to true only when back is pressed twice within BACK_THRESHOLD.
     */
    public static final String EXIT_REQUESTED = "EXIT_REQUESTED";

    private static final String TAG = "FingerprintAuthenticationScreen";
    /**
     * Maximum gap, in milliseconds, between two back presses for them to count as an exit request.
     */
    private static final int BACK_THRESHOLD = 3000;

    @Clickable
    @InjectView(R.id.fingerprint_authentication_use_password_button)
    private Button mUsePasswordButton;
    @InjectView(R.id.fingerprint_authentication_status)
    private TextView mStatusText;
    @InjectView(R.id.fingerprint_authentication_icon)
    private ImageView mIcon;

    /**
     * Holds the single pending follow-up timer so the next event or onPause can cancel it.
     */
    private Disposable mDisposable;
    /**
     * Starting at 0 means the first back press is always far past the threshold, so it only shows
     * the toast.
     */
    private long mLastBackPressTime = 0;

    @NonNull
    @Override
    public Class<? extends FingerprintAuthenticationScreenPresenter> getPresenterClass() {
        return FingerprintAuthenticationScreenPresenter.class;
    }

    @Override
    public void onStart(@Nullable Bundle restore) {
        super.onStart(restore);
        getPresenter().subscribe(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        showHint();

        getPresenter().startListening();
    }

    @Override
    public void onPause(boolean finishing) {
        super.onPause(finishing);
        // Stopping the sensor and dropping the timer keeps a delayed dismissal or hint from firing
        // while the screen is paused.
        getPresenter().stopListening();
        dispose(mDisposable);
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    public void onScreenHolderDialogDismissed() {
        // Stops the sensor when the hosting dialog goes away, even without a pause.
        getPresenter().stopListening();
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent presenterEvent) {
        // Error events carry their message string as the event data.
        switch ((FingerprintAuthenticationScreenPresenter.Events) presenterEvent.getType()) {
            case SUCCESS:
                handleSuccess();
                break;
            case UNRECOVERABLE_ERROR:
                handleUnrecoverableError((String) presenterEvent.getData());
                break;
            case RECOVERABLE_ERROR:
                handleRecoverableError((String) presenterEvent.getData());
                break;
        }
    }

    private void handleUnrecoverableError(String errorString) {
        showError(errorString);

        // Cancels any earlier timer so only this event's follow-up runs.
        dispose(mDisposable);
        // The error stays visible for 1400 ms, then the dialog closes with authenticated=false;
        // timer failures go to CrashInDebug.
        mDisposable = Completable
                .timer(1400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(()-> dismissScreen(false),
                        e->CrashInDebug.with(TAG, e));
    }

    private void handleRecoverableError(String errorString) {
        showError(errorString);

        dispose(mDisposable);
        // A recoverable error keeps the dialog open and restores the touch-sensor hint after the
        // delay, so the user can try again.
        mDisposable = Completable
                .timer(1400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(()-> showHint(),
                        e->CrashInDebug.with(TAG, e));
    }

    private void handleSuccess() {
        showSuccessInfo();

        dispose(mDisposable);
        // The success state stays on screen for 1400 ms before the result true is published and
        // the dialog closes.
        mDisposable = Completable
                .timer(1400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(()-> dismissScreen(true),
                        e->CrashInDebug.with(TAG, e));
    }

    private void dismissScreen(boolean authenticated) {
        Bundle result = new Bundle();
        result.putBoolean(AUTHENTICATED_KEY, authenticated);
        // The result is published before the dialog is dismissed.
        publishResult(result);

        dismissScreenHolderDialog();
    }

    @Override
    public String getTitle() {
        return getString(R.string.tUseFingerprintToAuthenticate);
    }

    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.fingerprint_authentication_use_password_button:
                // Choosing the password path reports authenticated=false to the caller.
                dismissScreenHolderDialog();
                Bundle result = new Bundle();
                result.putBoolean(AUTHENTICATED_KEY, false);
                publishResult(result);
                break;

            default:
                debug("Not handling click on: " + view);
            break;
        }
    }

    private void showHint() {
        mStatusText.setTextColor(getResources().getColor(R.color.gray));
        mStatusText.setText(R.string.tFingerprintAuthenticationTouchSensor);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
        // The password button is enabled in the hint and error states and disabled only in the
        // success state. This keeps it from being pressed during the 1400 ms before a successful
        // dismissal.
        mUsePasswordButton.setEnabled(true);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mStatusText.setText(error);
        mStatusText.setTextColor(Coloring.decodeColor("#F4511E"));
        mUsePasswordButton.setEnabled(true);
    }

    private void showSuccessInfo() {
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mStatusText.setTextColor(Coloring.decodeColor("#009688"));
        mStatusText.setText(getString(R.string.tFingerprintAuthenticationFingerprintRecognized));
        mUsePasswordButton.setEnabled(false);
    }

    @Override
    public boolean onBackPressed(boolean backFromOnPress) {
        Log.d(TAG, "onBackPressed");

        // Example: presses at 10000 ms and 12500 ms are 2500 apart, which is within 3000, so the
        // second press publishes EXIT_REQUESTED. A press at 14000 after one at 10000 is 4000 apart
        // and only shows the toast again.
        if (System.currentTimeMillis() - mLastBackPressTime > BACK_THRESHOLD) {
            Toast.makeText(getActivity(), getString(R.string.tPressAgainToExit), Toast.LENGTH_SHORT).show();
        } else {
            Bundle result = new Bundle();
            result.putBoolean(EXIT_REQUESTED, true);
            publishResult(result);

            dismissScreenHolderDialog();
        }
        // Updated on every press, so a press that shows the toast also starts a new window.
        mLastBackPressTime = System.currentTimeMillis();
        // Returns true on every path.
        return true;
    }
}
