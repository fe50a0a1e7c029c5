/*
 * Wizard step that asks for the draw-over-other-apps permission and records whether call heads are
 * used. The right button opens the system overlay settings with request code 2. The result code
 * from that screen is not used: onActivityResult polls canDrawOverlays on the main thread and
 * calls goToNextScreen as soon as it is granted, or once polling ends without it. The left button
 * declines, and the checkbox dims the right button. Both of these turn call heads off.
 */
package com.lanvino.voip.ui.wizard.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;
import com.lanvino.voip.ui.wizard.presenters.CallHeadPresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

@Layout(R.layout.wizard_permission_layout)
public class CallHeadScreen<Presenter extends CallHeadPresenter> extends AbstractPermissionScreen<Presenter> {

    /**
     * Polling subscription started in onActivityResult and disposed in goToNextScreen.
     */
    private Disposable disposablePermissionResult;

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    public Class<Presenter> getPresenterClass() {
        // A class literal cannot carry the type parameter, so the raw presenter class is cast.
        return (Class<Presenter>) CallHeadPresenter.class;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InlinedApi")
    @MainThread
    @Override
    public void onClick(@NonNull View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.wizard_button_right) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            // Request code 2 is the value onActivityResult checks for.
            getActivity().startActivityForResult(intent, 2);
            // Stops repeat taps from opening settings again while the user is away; goToNextScreen
            // enables the button again.
            mRightButton.setEnabled(false);
        } else if (id == R.id.wizard_button_left) {
            // Declining saves the checkbox state, turns call heads off and moves on without
            // asking.
            getPresenter().storeNeverShowScreen(mCheckBox.isChecked());
            getPresenter().setUseCallHeads(false);
            getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        } else if (id == R.id.wizard_dont_ask_again) {
            // Checked makes the right button faded and disabled; unchecked restores it. Call heads
            // are set off on every toggle, whichever state it ends in.
            updateButtonState(mRightButton, mCheckBox.isChecked());
            getPresenter().setUseCallHeads(false);
        }
    }

    @SuppressLint({"RxSubscribeOnError", "RxLeakedSubscription"})
    @MainThread
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (requestCode == 2) {
            // poll the overlay permission for a short while, the result code doesn't carry it
            disposablePermissionResult = Observable.intervalRange(1L, 10L, 0L, 100L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> {
                        // This runs only after all ten ticks have passed without a grant.
                        // goToNextScreen then stores call heads as off, because canDrawOverlays is
                        // still false.
                        if (!BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays()) {
                            goToNextScreen();
                        }
                    })
                    .subscribe(aLong -> {
                        if (BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays()) {
                            goToNextScreen();
                        }
                    });
        }
    }

    private void goToNextScreen() {
        mRightButton.setEnabled(true);
        // Call-head use is read from the live permission, not from which path led here.
        getPresenter().setUseCallHeads(BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays());
        getPresenter().storeNeverShowScreen(mCheckBox.isChecked());
        getCoordinator().flow().goTo(EWizardScreenList.PAGE_NEXT);
        // Disposing stops the remaining ticks, so a grant found early does not navigate a second
        // time.
        dispose(disposablePermissionResult);
    }

    /**
     * When set is true, the button is disabled at faded alpha; when false, it is enabled at full
     * alpha.
     */
    private void updateButtonState(Button button, boolean set) {
        if (set) {
            button.setEnabled(false);
            button.setAlpha(Companion.getFADED_ALPHA());
        } else {
            button.setEnabled(true);
            button.setAlpha(Companion.getFULL_ALPHA());
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent aEvent) {

    }
}
