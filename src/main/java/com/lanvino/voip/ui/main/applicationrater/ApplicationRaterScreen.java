/*
 * Displays the rating dialog as a screen bound to ApplicationRaterPresenter, showing one of two
 * view groups according to the presenter's stage. On creation it restores the stage from saved
 * state, fills in the branded texts and colors, and renders. Between onStart and onStop it listens
 * to presenter events, so stage changes redraw the view. Button clicks are forwarded to the
 * presenter's handlers, and every choice except the positive answer to the first question closes
 * the holding dialog.
 */
package com.lanvino.voip.ui.main.applicationrater;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.applicationrater.ApplicationRaterPresenter.Stage;

import java.io.Serializable;

@Layout(R.layout.application_rater_dialog)
public class ApplicationRaterScreen<Presenter extends ApplicationRaterPresenter> extends AbstractScreen<Presenter>
{
	private static final String TAG = "ApplicationRaterScreen";
	/**
	 * Bundle key under which onSaveState writes the stage and parseStage reads it back, so a
	 * recreated screen resumes on the same step.
	 */
	private static final String KEY_CURRENT_STAGE = TAG + "CURRENT_STAGE";

	// region - Views
	@Clickable @InjectView(R.id.btn_are_you_enjoying_no)
	public Button mBtnAreYouEnjoyingNo;

	@Clickable @InjectView(R.id.btn_are_you_enjoying_yes_i_am)
	public Button mBtnAreYouEnjoyingYesIAm;

	@InjectView(R.id.are_you_enjoying_bria)
	public TextView mTvAreYouEnjoyingBria;

	@Clickable @InjectView(R.id.btn_rate_no_thanks)
	public Button mBtnRateNoThanks;

	@ColorView @InjectView(R.id.rate_image_stars)
	public ImageView mImgRateStars;

	@InjectView(R.id.rate_assist_us)
	public TextView mTvRateAssistUs;

	@Clickable @InjectView(R.id.btn_rate_five_star)
	public Button mBtnRateFiveStar;

	@Clickable @InjectView(R.id.tx_rate_remind_me_later)
	public TextView mTxRateRemindMeLater;

	@InjectView(R.id.group_are_you_enjoying)
	public View mViewGroupAreYouEnjoying;

	@InjectView(R.id.group_rate)
	public View mViewGroupRate;

	@InjectView(R.id.are_you_enjoying_logo)
	public View mViewGroupAreYouEnjoyingLogo;
	// endregion

	// region - Lifecycle
	@Override
	@NonNull
	public Class<Presenter> getPresenterClass(){
		return (Class<Presenter>) ApplicationRaterPresenter.class;
	}

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedState) {
		super.onCreate(savedState);

		// setStage fires UPDATE_VIEW, but the screen only subscribes in onStart. That is why
		// updateView is called directly at the end of onCreate to show the restored stage.
		getPresenter().setStage(parseStage(savedState));

		mTvAreYouEnjoyingBria.setText(LocalString.getBrandedString(getActivity(), getString(R.string.tAppRatingAreYouEnjoyingBria)));

		mTvRateAssistUs.setText(LocalString.getBrandedString(getActivity(), getString(R.string.tAppRatingPositiveReviewsHelpUs)));

		colorize();
		updateView();
	}

	/**
	 * Returns the stage saved by onSaveState. With no bundle, no entry, or an entry that fails the
	 * cast, it falls back to the first question, and a cast failure is reported through
	 * CrashInDebug.
	 */
	private Stage parseStage(Bundle savedState){
		if (savedState != null) {
			try {
				Serializable object = savedState.getSerializable(KEY_CURRENT_STAGE);
				if (object != null) return (Stage) object;
			} catch (Exception e) {
				CrashInDebug.with(TAG, e);
			}
		}
		return Stage.AreYouEnjoying;
	}

	// Setup colors (custom colors if present)
	private void colorize(){
		// Only that brand gets a circular background behind the logo.
		if (Utils.Brands.isBriaTeamsBrand(getActivity())){
			mViewGroupAreYouEnjoyingLogo.setBackground(getActivity().getResources().getDrawable(R.drawable.circle));
		}

		colorize(mBtnAreYouEnjoyingYesIAm);
		colorize(mBtnRateFiveStar);
	}

	private void colorize(Button button){
		// The label color is the contrast color of the default brand color setting, which the
		// presenter decodes from its string form.
		int contrastColor = Coloring.getContrastColor(getPresenter().getColor( ESetting.ColorBrandDefault ));
		button.setTextColor(contrastColor);
	}

	@Override
    @MainThread
	public void onStart(@Nullable Bundle savedState) {
		super.onStart(savedState);
		// Paired with unsubscribe in onStop, so presenter events reach this screen only while it
		// is started.
		getPresenter().subscribe(this);
	}

	@Override
    @MainThread
	public void onResume(){
		super.onResume();
	}

	@Override
    @MainThread
	public void onStop(boolean appFinishing) {
		super.onStop(appFinishing);
		getPresenter().unsubscribe();
	}

	@Override
    @MainThread
	public void onDestroy(boolean appFinishing) {
		super.onDestroy(appFinishing);
	}
	// endregion

	// region - State save
	@Override
    @MainThread
	public void onSaveState(@NonNull Bundle outSate){
		super.onSaveState(outSate);
		// Stage is an enum, so it can be stored directly as a Serializable and cast back in
		// parseStage.
		outSate.putSerializable(KEY_CURRENT_STAGE, getPresenter().getCurrentStage());
	}

	// endregion

	// region - Button clicks
	@Override
    @MainThread
	public void onClick(@NonNull View view) {
		super.onClick(view);
		// The yes button only advances to the rating step and keeps the dialog open. Every other
		// handled button reports its choice and then dismisses the dialog.
		switch( view.getId() ) {
			case R.id.btn_are_you_enjoying_no:
				getPresenter().handleEnjoyingNo();
				dismissScreenHolderDialog();
				break;

			case R.id.btn_are_you_enjoying_yes_i_am:
				getPresenter().showRate();
				break;

			case R.id.btn_rate_no_thanks:
				getPresenter().handleRateNoThanks();
				dismissScreenHolderDialog();
				break;

            case R.id.btn_rate_five_star:
                getPresenter().handleRateFiveStar();
                dismissScreenHolderDialog();
                break;

			case R.id.tx_rate_remind_me_later:
                getPresenter().handleRateRemindMeLater();
                dismissScreenHolderDialog();
                break;

			default:
				break;
		}
	}
	// endregion

	// region - Presenter events
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		// Treats every event from this presenter as an ApplicationRaterPresenter.Events type.
		ApplicationRaterPresenter.Events evt = (ApplicationRaterPresenter.Events)(event.getType());

		switch( evt ) {
			case UPDATE_VIEW:
				updateView();
				break;

			default:
				break;
		}
	}

	/**
	 * Stage has exactly two values, so exactly one of the two groups is visible at a time.
	 */
	private void updateView(){
		mViewGroupAreYouEnjoying.setVisibility(getPresenter().getCurrentStage() == Stage.AreYouEnjoying? View.VISIBLE : View.GONE);
		mViewGroupRate.setVisibility(getPresenter().getCurrentStage() == Stage.Rate						? View.VISIBLE : View.GONE);
	}
	// endregion

	@Override
	public String getTitle() {
		return null;
	}
}
