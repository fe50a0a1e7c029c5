/*
 * Drives the tablet call screen: the incoming-call popup, the minibar with its IM and participants
 * panels, the recording buttons and the arrow-up unread indicator. mMinibarSelection holds the
 * selected side panel. setActiveIcon changes it, refreshes the four minibar icon views and fires a
 * full update, and a call ending clears a participants selection. onCreate prepares every
 * EMinibarIcon drawable, which the minibar cases read later. getActiveCall prefers an outgoing
 * call whenever more than one call exists.
 */
package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EMinibarIcon;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

public class CallTabletCoordinatorPresenter extends AbstractCallCoordinatorPresenter {

	private static final String TAG = CallTabletCoordinatorPresenter.class.getSimpleName();

	/**
	 * Selected side panel; null means none was chosen, and the IM cases treat that as IM selected.
	 */
	private EMinibarIcon mMinibarSelection;

	private ISettingsReader<ESetting> getSettings()	{ return BriaGraph.INSTANCE.getSettings(); }
	private IAccounts getAccounts()					{ return BriaGraph.INSTANCE.getAccounts(); }
	private IImData getImData()						{ return BriaGraph.INSTANCE.getImData(); }
	private CollaborationController getCollaborationController()	{ return BriaGraph.INSTANCE.getCollaborationController(); }

	@Override
	@MainThread
	public void onCreate()
	{
		super.onCreate();

		// Idle, active and selector drawables are built here so the get*Drawable calls in
		// updateViewProperties find them ready.
		for(EMinibarIcon icon : EMinibarIcon.values())
		{
			icon.prepareIdleDrawable(getContext());
			icon.prepareActiveDrawable(getContext());
			icon.prepareSelectorDrawable(getContext());
		}
	}

	@Override
	protected void updateViewProperties(@IdRes int id) {

		// These values are computed once for every id, even for cases that do not use them.
		ViewProperties vp = getViewProperties(id);
		CallInfo activeCall = getActiveCall();
		CallInfo incomingCall = getIncomingCall();
		boolean canUseVideoOptions = canUseVideoOptions();
		boolean isCollabChatAvailable = isCollabChatAvailable();

		switch (id)
		{
			case R.id.call_screen_arrow_up:
			{
				boolean isCollabAccountActive = isCollabConnectionAvailable();
				boolean hasConfCall = getCollaborationController().hasConferenceCall();
				// The arrow shows when no collaboration connection is available or when a
				// conference call exists.
				vp.setVisibility(!isCollabAccountActive || hasConfCall ? View.VISIBLE : View.GONE);
				break;
			}
			// Clearing checked when no call rings matters because shouldHangupActiveCall reads
			// this state.
			case R.id.call_screen_incoming_container:
				vp.setVisibility(incomingCall != null ? View.VISIBLE : View.GONE);
				if (incomingCall == null) {
					vp.setChecked(false);
				}
				break;
			case R.id.call_screen_incoming_collapse:
				if (incomingCall == null) {
					vp.setChecked(false);
				}
				break;
			case R.id.call_screen_arrow_up_indicator:
			{
				boolean hasIm = false;
				if (getSettings().getBool(ESetting.ImPresence)) {
					IImData imData = getImData();
					// Collaboration messages are taken out of the unread total, e.g. 5 unread with
					// 2 collaboration gives 3, so the indicator shows; counted only when
					// ImPresence is on.
					int imCount = imData.getNumberOfUnreadMessages() - imData.getNumberOfUnreadCollabMessages();
					hasIm = imCount > 0;
				}
				boolean hasUnreadMissedCall = getCountOfUnreadMissedCalls() > 0;
				vp.setVisibility(hasIm||hasUnreadMissedCall ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.call_screen_incoming_display_name:
				vp.setText(incomingCall != null ? getCallDisplayName(incomingCall)
						: "");
				break;
			case R.id.call_screen_incoming_status_account:
			{
				String accName = "";
				Account account = incomingCall == null ? null : getAccounts().getAccount(incomingCall.getAccountId());
				if (account != null) {
					accName = account.getStr(EAccountSetting.AccountName);
				}

				boolean isIncomingOrOutgoing = incomingCall != null &&
						(incomingCall.getState() == CallInfo.ECallState.INCOMING ||
								incomingCall.getState() == CallInfo.ECallState.OUTGOING);

				// The account nickname is added only with more than one account, a non-empty name
				// and a call in the INCOMING or OUTGOING state.
				boolean isMoreThanOneAccount = getAccounts().getAccounts().size() > 1;

				boolean notEmptyAccName = !TextUtils.isEmpty(accName);

				if (isMoreThanOneAccount && notEmptyAccName && isIncomingOrOutgoing) {
					vp.setText(getString(R.string.tIncomingCallFromWithAccountNickname, accName));
				} else {
					vp.setText(getString(R.string.tIncomingCallFrom));
				}
				break;
			}
			case R.id.call_activity_minibar_im_container:
				// Needs chat enabled, plus either collaboration chat or a buddy call that is not
				// still incoming.
				vp.setVisibility(isChatEnabled() && (isCollabChatAvailable || (isCurrentCallWithBuddy() && activeCall != null && activeCall.getState() != CallInfo.ECallState.INCOMING)) ? View.VISIBLE : View.GONE);
				break;
			case R.id.call_activity_minibar_toggles_container:
			{
				ViewProperties drawerButtonVp = getViewProperties(R.id.call_activity_drawer);
				// Toggles show when any of these holds for the drawer view: artificial, not
				// visible, disabled or unchecked.
				boolean isDrawerArtificialOrGone =
						drawerButtonVp.isArtificial() ||
						drawerButtonVp.getVisibility() != View.VISIBLE ||
						!drawerButtonVp.isEnabled() ||
						!drawerButtonVp.isChecked();

				vp.setVisibility(isDrawerArtificialOrGone && (isCollabCall() || canUseVideoOptions) ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.call_activity_minibar_im_selection:
			{
				vp.setImageInstance(EMinibarIcon.PANEL_IM.getSelectorDrawable());
				// With no selection, IM is shown as the selected panel.
				vp.setVisibility(mMinibarSelection == null || mMinibarSelection == EMinibarIcon.PANEL_IM ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.call_activity_minibar_im_icon:
			{
				if(mMinibarSelection == null || mMinibarSelection == EMinibarIcon.PANEL_IM)
					vp.setImageInstance(EMinibarIcon.PANEL_IM.getActiveDrawable());
				else
					vp.setImageInstance(EMinibarIcon.PANEL_IM.getIdleDrawable());
				break;
			}
			case R.id.activity_vccs_minibar_part_icon:
			{
				if(mMinibarSelection == EMinibarIcon.PANEL_PARTICIPANTS)
					vp.setImageInstance(EMinibarIcon.PANEL_PARTICIPANTS.getActiveDrawable());
				else
					vp.setImageInstance(EMinibarIcon.PANEL_PARTICIPANTS.getIdleDrawable());
				break;
			}
			case R.id.activity_vccs_minibar_part_selection:
			{
				vp.setImageInstance(EMinibarIcon.PANEL_PARTICIPANTS.getSelectorDrawable());
				vp.setVisibility(mMinibarSelection == EMinibarIcon.PANEL_PARTICIPANTS ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.activity_vccs_minibar_part_container:
				vp.setVisibility(isCollabCall() ? View.VISIBLE : View.GONE);
				break;
			case R.id.call_activity_minibar:
			{
				boolean isCollab = isCollabCall();
				// A conference needs the user in it plus chat or video options; an ordinary call
				// needs a buddy contact or video options.
				boolean showForConference = activeCall != null && isCollab && isSelfInConference() && (isCollabChatAvailable || canUseVideoOptions);
				boolean showForCall = activeCall != null && !isCollab && (isCurrentCallWithBuddy() || canUseVideoOptions);
				vp.setVisibility(showForConference || showForCall ? View.VISIBLE : View.GONE);
				break;
			}
			case R.id.call_activity_drawer:
			{
				vp.setEnabled(isCollabChatAvailable || isCurrentCallWithBuddy());
				break;
			}
			case R.id.button_call_record_vccs_container:
				// The network recording path applies to collaboration calls where it is possible;
				// in both paths the button is enabled only on an ACTIVE call not held on either
				// side.
				if(isCollabCall() && isNetworkRecordingPossible()) {
					vp.setVisibility(isNetworkRecordingPossible() ? View.VISIBLE : View.GONE);
					vp.setEnabled(activeCall != null && activeCall.getState() == CallInfo.ECallState.ACTIVE && !activeCall.isLocalHold() && !activeCall.isRemoteHold());
					vp.setChecked(activeCall == null ? false : isNetworkRecording());
				}
				else {
					vp.setVisibility(isRecordingPossible() ? View.VISIBLE : View.GONE);
					vp.setEnabled(activeCall != null && activeCall.getState() == CallInfo.ECallState.ACTIVE && !activeCall.isLocalHold() && !activeCall.isRemoteHold());
					vp.setChecked(activeCall == null ? false : canStopRecording());
				}
				break;
			case R.id.button_call_record_vccs_outer:
				// The colour comes from the call text setting, replaced by the network recording
				// colour on that path.
				int color = Coloring.decodeColor(getSettings().getStr(ESetting.ColorCallText));
				if(isCollabCall() && isNetworkRecordingPossible()) {
					color = getContext().getResources().getColor(R.color.network_recording_circle);
				}

				vp.setImageInstance(BriaGraph.INSTANCE.getColoring().colorDrawable(R.drawable.ic_record_circle, color));
				break;
			case R.id.call_screen_incoming_popup_answer:
				// Visibility is only ever set to VISIBLE here, so with no ringing call it keeps
				// its previous value; only enabled follows the call.
				if (incomingCall != null) {
					vp.setVisibility(View.VISIBLE);
				}

				vp.setEnabled(incomingCall != null);
				break;
			case R.id.call_screen_incoming_popup_decline:
				if (incomingCall != null) {
					vp.setVisibility(View.VISIBLE);
				}

				vp.setEnabled(incomingCall != null);
				break;
			case R.id.call_screen_incoming_popup_message:
				// The buddy check uses the call from getActiveCall, while visibility also needs a
				// ringing call and chat enabled.
				boolean isBuddyContact = isCallContactBuddy(activeCall);
				vp.setEnabled(isBuddyContact && hasChatAccounts());
				vp.setVisibility(incomingCall != null && isChatEnabled() && isBuddyContact ? View.VISIBLE : View.GONE);
				break;
			default:
				super.updateViewProperties(id);
		}
	}

	/**
	 * True only for a call that is not a conference or server conference, with chat enabled,
	 * active chat accounts and a buddy contact.
	 */
	public boolean isCurrentCallWithBuddy() {
		CallInfo call = getActiveCall();
		boolean isCallContractWithBuddy = isCallContactBuddy(call);
		boolean isConfOrServerConf = (call != null && (call.isConference() || call.isServerConference()));
		return !isConfOrServerConf && isChatEnabled() && hasActiveChatAccounts() && isCallContractWithBuddy;
	}

	/**
	 * The answer is taken from the checked state of the incoming container and collapse views,
	 * which updateViewProperties clears when no call rings.
	 */
	@Override
	public boolean shouldHangupActiveCall() {
		ViewProperties vpIncoming = getViewProperties(R.id.call_screen_incoming_container);
		ViewProperties vpIncomingCollapse = getViewProperties(R.id.call_screen_incoming_collapse);
		return vpIncoming.isChecked() || vpIncomingCollapse.isChecked();
	}

	/**
	 * Get active panel: chat/participants/etc., which shown on the right
	 * @return active panel or null if none is selected
	 */
	@Nullable
	public EMinibarIcon getActiveIcon()
	{
		return mMinibarSelection;
	}

	/**
	 * Change active panel: chat/participants/etc, which shown on the right
	 * @param which one of possible panels; null is ignored
	 */
	public void setActiveIcon(@Nullable EMinibarIcon which)
	{
		// Null cannot clear the selection here; only onCallEnded clears it.
		if(which == null)
			return;
		if(mMinibarSelection != which)
		{
			mMinibarSelection = which;
			// The four minibar views are refreshed first so the full update that follows carries
			// the new icons.
			updateViewProperties(R.id.call_activity_minibar_im_icon);
			updateViewProperties(R.id.call_activity_minibar_im_selection);
			updateViewProperties(R.id.activity_vccs_minibar_part_icon);
			updateViewProperties(R.id.activity_vccs_minibar_part_selection);
			fireAllViewPropertiesUpdated();
		}
	}

	@Override
	@Nullable
	protected CallInfo getActiveCall()
	{
		// With several calls an outgoing call wins, then the base active call; with one or no call
		// the most important call is used.
		if(getCallsApi().getCalls().size() > 1)
		{
			CallInfo out = super.getOutgoingCall();
			return out != null ? out : super.getActiveCall();
		}
		else
		{
			return super.getMostImportantCall();
		}
	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo call)
	{
		updatePhoto(call);
		super.onActiveCallChanged(call);
	}

	@Override
	public void onCallUpdated(@NonNull CallInfo call)
	{
		updatePhoto(call);
		super.onCallUpdated(call);
	}

	@Override
	public void onNewCall(@NonNull CallInfo call, boolean first)
	{
		updatePhoto(call);
		super.onNewCall(call, first);
	}

	@Override
	public void onCallEnded(@NonNull CallInfo call, boolean last)
	{
		// A participants selection is dropped when a call ends, so the icons fall back to the IM
		// panel.
		if(mMinibarSelection == EMinibarIcon.PANEL_PARTICIPANTS)
			mMinibarSelection = null;
		super.onCallEnded(call, last);
	}

	/**
	 * blockingFirst waits on the calling thread for the first count and yields 0 if the stream
	 * completes empty.
	 */
	private int getCountOfUnreadMissedCalls()	{ return BriaGraph.INSTANCE.getCallLogApi().getCountOfUnreadMissedCalls().blockingFirst(0);}
}
