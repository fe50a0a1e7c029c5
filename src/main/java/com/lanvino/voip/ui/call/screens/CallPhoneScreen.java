/*
 * Runs the in-call phone screen: it reacts to presenter events and clicks, and adds per-view
 * tweaks on top of the base class's view-property handling. Keypad key clicks send DTMF through
 * the presenter and echo the key into the display-name field. The DTMF button and a REQUEST_DTMF
 * presenter event both lead to the DTMF dialer screen. The answer slider's listener is attached in
 * onCreate and removed in onDestroy, and only its final states start a decline, an answer or a
 * decline with a message.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

@Layout(R.layout.call_activity_call_screen_v2)
public class CallPhoneScreen<Presenter extends CallPhoneScreenPresenter>
		extends AbstractCallScreen<Presenter> {

	@InjectView(R.id.call_screen_call_quality_layout) @ColorView(back = ESetting.ColorCallBackground, tag = 18)  public LinearLayout mInfoBarsCallQualityContainer;
	@InjectView(R.id.call_screen_call_quality_icon) public ImageView mInfoBarsCallQualityIcon;
	@InjectView(R.id.call_screen_call_quality_text) public TextView mInfoBarsCallQualityText;
	
	@InjectView(R.id.call_screen_recording_icon_layout) @ColorView(back = ESetting.ColorCallBackground, tag = 18) public ViewGroup mInfoBarsRecordingLayout;
	@InjectView(R.id.call_screen_recording_icon_outer) public ImageView mInfoBarsRecordingIconOuter;
	@InjectView(R.id.call_screen_recording_icon) public BlinkImageView mInfoBarsRecordingIcon;

	@InjectView(R.id.call_screen_encrypted_img) @ColorView(back = ESetting.ColorCallBackground, tag = 18) public ImageView mInfoBarsEncrypted;
	@InjectView(R.id.call_screen_account_bar) @ColorView(back = ESetting.ColorCallBackground, tag = 4) public TextView mInfoBarsAccount;

	@InjectView(R.id.call_screen_top_bar_layout) @ColorView(back = ESetting.ColorCallBackground, tag = 5) public ViewGroup mHeaderContainer;
	@InjectView(R.id.call_screen_conf_participants) @ColorView(fore = ESetting.ColorCallText, tag = 5) public TextView mCallConferenceParticipants;
	@InjectView(R.id.call_screen_contact_button) @Clickable @ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorCallText) public ImageView mChevron;
	@InjectView(R.id.call_screen_display_name) @ColorView(fore = ESetting.ColorCallText, tag = 5) public TextView mCallDisplayName;
	@InjectView(R.id.call_screen_call_state) @ColorView(fore = ESetting.ColorCallText, tag = 5) public TextView mCallState;
	@InjectView(R.id.call_screen_timer) @ColorView(fore = ESetting.ColorCallText, tag = 5) public TextView mCallTimer;

	@InjectView(R.id.call_control_panel_layout) public ViewGroup mCallPanelContainer;

	@InjectView(R.id.merge_call_button) @Clickable @ColorView(fore = ESetting.ColorCallText, tag = 8) public ImageView mCallMergeCalls;
	@InjectView(R.id.split_call_button) @Clickable @ColorView(fore = ESetting.ColorCallText, tag = 8) public ImageView mCallSplitConference;
	@InjectView(R.id.button_mute) @Clickable public TwoStateImageView mCallMute;
	@InjectView(R.id.button_hold) @Clickable public TwoStateImageView mCallHold;
	@InjectView(R.id.call_screen_hangup) @Clickable public ImageView mCallHangup;
	
    @InjectView(R.id.add_call_button) @Clickable @ColorView(fore = ESetting.ColorCallText, tag = 8) public ImageView mCallAddCall;
    @InjectView(R.id.dtmf_button) @Clickable @ColorView(fore = ESetting.ColorCallText, tag = 8) public ImageView mCallDtmf;
    @InjectView(R.id.output_button) @Clickable @ColorView(fore = ESetting.ColorCallText, tag = 8) public ImageView mCallOutput;
    @InjectView(R.id.menu_button) @Clickable @ColorView(fore = ESetting.ColorCallText, tag = 8) public ImageView mCallMenu;
    
	@InjectView(R.id.padlock_button) @Clickable @ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorCallText, tag = 8) public ImageView mPadlock;
	
	@InjectView(R.id.call_screen_footer_container) public ViewGroup mFooter;
	@InjectView(R.id.call_screen_swap) @Clickable public ImageView mSwapCalls;
	@InjectView(R.id.call_screen_answer_view) @ColorView(back = ESetting.ColorCallBackground, fore = ESetting.ColorCallText) public AnswerView mAnswerPanel; 

    /**
     * Unlike the other view fields, these are private, so only this class or the annotation
     * processing can reach them.
     */
    @InjectView(R.id.button_mute_vccs_container) @Clickable private ViewGroup mVccsMuteContainer;
    @InjectView(R.id.button_mute_vccs_icon)      private ImageView mVccsMuteMainIcon;
    @InjectView(R.id.button_mute_vccs_overlay)   private ImageView mVccsMuteOverlayIcon;
	
	@Override
	public void onPresenterEvent(@NonNull PresenterEvent e) {
		// The base class handles the event first. Only REQUEST_DTMF adds anything here, and it
		// goes to the same screen as the dtmf_button click.
		super.onPresenterEvent(e);
		if (e.getType() == AbstractCallPresenter.Events.REQUEST_DTMF){
			mCoordinator.flow().goTo(ECallScreenList.DIALER_DTMF);
		}
	}


	
	@MainThread
	@Override
	public void onCreate(@Nullable final Bundle state) {
		super.onCreate(state);
		// The panel is used right after super.onCreate, so it must be bound by then. The listener
		// is a single field so the same instance can be removed later.
		mAnswerPanel.setOnStateChangedListener(mAnswerListener);
	}
	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
		// Clearing the listener stops slider moves from reaching a destroyed screen through
		// startCallAnswer or startCallDecline.
		mAnswerPanel.setOnStateChangedListener(null);
	}
	@MainThread @Override	
	public void onClick(@NonNull View aView) {
		// Keypad ids append digits here, and dtmf_button navigates. Every other id, such as mute,
		// hold or hangup, goes to the base class.
		switch (aView.getId()) {
			case R.id.dtmf0:
			case R.id.dtmf1:
			case R.id.dtmf2:
			case R.id.dtmf3:
			case R.id.dtmf4:
			case R.id.dtmf5:
			case R.id.dtmf6:
			case R.id.dtmf7:
			case R.id.dtmf8:
			case R.id.dtmf9:
			case R.id.dtmf_ast:
			case R.id.dtmf_hash: {
			    // The display-name field shows the presenter's text until the first key press. If
			    // it still matches, it is cleared so digits replace the name rather than follow
			    // it. For example, with "Alice" shown, pressing 5 gives "" and then "5", and
			    // pressing 3 gives "53" because "5" no longer matches.
			    if (mCallDisplayName.getText().toString().equals(getPresenter().getViewProperties(mCallDisplayName.getId()).getText())) {
	                mCallDisplayName.setText("");
			    }
                // The key's view tag holds its symbol as a String. The same string is sent as a
                // tone and appended to the field.
                getPresenter().sendDtmf((String)aView.getTag());
				mCallDisplayName.append((String) aView.getTag());
			}break;
			case R.id.dtmf_button:{
				mCoordinator.flow().goTo(ECallScreenList.DIALER_DTMF);
			}break;
			
		default:
			super.onClick(aView);
		}
	}

	@Override
	protected void applyViewProperties(@IdRes int aResId) {
		// The base class applies the common properties first, and this switch adds only the extras
		// for two ids.
		super.applyViewProperties(aResId);
		ViewProperties properties = getPresenter().getViewProperties(aResId);
		switch (aResId) {
			case R.id.call_screen_recording_icon:
				// Blinking follows the visibility the presenter gives, so a hidden recording icon
				// never keeps blinking.
				if (properties.getVisibility() == View.VISIBLE) {
					mInfoBarsRecordingIcon.startBlinking();	
				} else {
					mInfoBarsRecordingIcon.stopBlinking(true);	
				}
				break;
				
	        case R.id.menu_button:
	            // The image is replaced in the properties and on the button, so the menu button shows
	            // the transfer icon in place of more options.
	            if(getPresenter().shouldReplaceMoreOptionsWithTransfer()){
	            	properties.setImageResource(R.drawable.btn_onestep_calltransfer);
	            	mCallMenu.setImageResource(R.drawable.btn_onestep_calltransfer);
	            }
	            break;
		}
	}
	
	@NonNull
	@Override
	public Class<Presenter> getPresenterClass() {
		// A class literal cannot carry the type parameter, so an unchecked cast to
		// Class<Presenter> is needed.
		return (Class<Presenter>) CallPhoneScreenPresenter.class;
	}
	@Override
	public String getTitle() {
		return "REPORT THIS BUG!";
	}

	/**
	 * The switch ignores any state value outside the listed constants.
	 */
	private AnswerView.OnAnswerViewStateChangedListener mAnswerListener = new AnswerView.OnAnswerViewStateChangedListener() {
		@Override
		public void onAnswerViewStateChanged(@NonNull AnswerView aView, int aState) {
			// states 0-5 are intermediate; 6 declines, 7 answers, 8 declines with a message
			switch (aState) {
			case AnswerView.STATE_IDLE:
			case AnswerView.STATE_TOUCHED:
			case AnswerView.STATE_TOWARDS_ANSWER:
			case AnswerView.STATE_TOWARDS_DECLINE:
			case AnswerView.STATE_TOWARDS_MESSAGE:
			case AnswerView.STATE_RELEASED:
				// Intermediate slider positions are only logged and change no call state.
				debug("Changed answer state to: " + aState);
				break;
			case AnswerView.STATE_DECLINE:
				// Decline and answer pass the panel to the base helpers. Decline with a message
				// takes no view.
				startCallDecline(mAnswerPanel);
				break;
			case AnswerView.STATE_ANSWER:
				startCallAnswer(mAnswerPanel);
				break;
			case AnswerView.STATE_DECLINE_WITH_MESSAGE:
				startCallDeclineWithMessage();
				break;
			}
		}
	};

}
