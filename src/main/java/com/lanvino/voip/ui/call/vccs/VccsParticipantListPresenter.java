/*
 * Keeps three lists of conference participants (active, invited and left) for a participant list
 * screen and exposes each through a data provider. Full reloads come from the participant manager
 * when the presenter subscribes or the presenter or participant list changes, and list deltas,
 * voice activity and network recording changes are applied in place by a collaboration observer.
 * Invites queue chat messages until a conference URL arrives and add the people to the invited
 * list at once. Every list read and write goes through mParticipantsLock. Listeners are registered
 * in onCreate and removed in onDestroy.
 */
package com.lanvino.voip.ui.call.vccs;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.v2.ChatModule;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData;
import com.lanvino.common.uireusable.datatypes.ParticipantListItemDataBuilder;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.R;
import com.rendator.sdk.pb.VccsConference;
import com.rendator.sdk.pb.VccsConference.OnVoiceActivityChanged;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;

import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class VccsParticipantListPresenter extends AbstractPresenter {
	private static final int MATCHER_CACHE_SIZE = 30;

	private ParticipantMatcher mParticipantMatcher;
	private Disposable mInviteDisposable;
	/**
	 * Data providers wrap these exact list objects, so they must be mutated in place (clear,
	 * addAll, set) while the screen is live; swapping in a new list would leave the providers
	 * reading the old one.
	 */
	private List<ParticipantListItemData> mActiveParticipants = new LinkedList<>();
	private List<ParticipantListItemData> mInvitedParticipants = new LinkedList<>();
	private List<ParticipantListItemData> mLeftParticipants = new LinkedList<>();
	/**
	 * Guards all three participant lists and the items in them against the observer, call listener
	 * and data provider threads.
	 */
	private final Object mParticipantsLock = new Object();
	/**
	 * Invites waiting for a conference URL; drained all at once by whichever URL request finishes,
	 * so invites from a cancelled earlier request are still sent.
	 */
	private Queue<PendingChatInvite> mPendingChatInvites = new LinkedList<>();


	private final ICallsApiListener mCallsListener = new CallsApiAdapter() {
		@Override
		public void onCallEnded(@NonNull final CallInfo callInfo, final boolean lastCall) {
			CallData conferenceCall = getCollaborationController().getConferenceCall();
			// Only the end of the monitored conference call clears the lists; any other call
			// ending is ignored.
			if ((conferenceCall != null) && (conferenceCall.getCallId() == callInfo.getCallId())) {
				synchronized (mParticipantsLock) {
					mActiveParticipants.clear();
					mInvitedParticipants.clear();
					mLeftParticipants.clear();
				}
				firePresenterEvent(Events.CONFERENCE_FINISHED);
			}
		}
	};

	@NonNull
	private List<ParticipantListItemData> convertAllToSimpleItems(@Nullable List<ParticipantStatus> inList) {
		final List<ParticipantListItemData> outList = new LinkedList<>();
		ParticipantStatus host = ParticipantManager.getPresenter();
		final SparseArray<OnVoiceActivityChanged> voiceActivityChangeList = getCollaborationController().getVoiceActivityChangeList();

		int participantHandle = -1, designatedPresenterHandle = -1;
		if (host != null) {
			participantHandle = host.getParticipantNumber();
			designatedPresenterHandle = participantHandle;
		}

		if (inList != null) {
			for (int i = 0; i < inList.size(); i++) {
				final OnVoiceActivityChanged onVoiceActivityChanged = voiceActivityChangeList.get(inList.get(i).getParticipantNumber());
				outList.add(convertToSimpleItem(inList.get(i), onVoiceActivityChanged, participantHandle, designatedPresenterHandle));
			}
		}
		return outList;
	}

	@NonNull
	private List<ParticipantListItemData> convertToParticipants(@NonNull List<String> keys,
	                                                            @NonNull List<String> labels,
	                                                            @NonNull List<String> jids) {
		final List<ParticipantListItemData> outList = new LinkedList<>();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String label = labels.get(i);
			String jid = jids.get(i);
			outList.add(new ParticipantListItemDataBuilder()
					.setXmppJid(jid)
					.setName(label)
					.setSipNumber(jid)
					.setId(key.hashCode())
					.setTimeJoined(System.currentTimeMillis())
					.setTimeLeft(System.currentTimeMillis())
					.create());
		}
		return outList;
	}

	@Nullable
	private ParticipantListItemData convertToSimpleItem(@Nullable ParticipantStatus participant,
	                                                    @Nullable OnVoiceActivityChanged participantVoiceActivity,
	                                                    int ownParticipantHandle,
	                                                    int designatedPresenterHandle) {
		if (participant == null) {
			return null;
		}

		final int sipNumber = participant.getParticipantNumber();
		debug("Converting participant " + participant.getDisplayName() + "[" + sipNumber + "] with SIP " + participant.getSipUsername());
		// capability bit flags: 2 = SIP, 8 = screen share, 4 = video
		final boolean isSipCapable = ((participant.getCapabilites() & 2) == 2);
		final boolean isShareCapable = ((participant.getCapabilites() & 8) == 8);
		final boolean isVideoCapable = ((participant.getCapabilites() & 4) == 4);
		String displayName = participant.getDisplayName();
		String label = null;
		String sipUsername = participant.getSipUsername();


		if (TextUtils.isEmpty(displayName)) {
			// With no display name, the SIP username is formatted into the unknown-participant
			// string.
			displayName = String.format(getString(R.string.tCollab_ParticipantUnknown), sipUsername);
		}

		switch (participant.geParticipantType()) {
			case 3:
			case 4:
			case 5:
				label = String.format(getString(R.string.tCollab_ParticipantLabel), getString(R.string.app_name));
				break;
			case 1:
				label = getString(R.string.tCollab_ParticipantLabelDialIn);
				break;
			case 2:
				label = getString(R.string.tCollab_ParticipantLabelWeb);
				break;
			default:
				debug("Unknown participant type for: " + displayName);
		}

		// A moderator always gets the host label, replacing any type-based label.
		if (participant.getIsModerator()) {
			label = getString(R.string.tCollab_ParticipantLabelHost);
		}


		boolean isPresenting = false;
		// A participant counts as presenting only if share-capable, a screen share config exists
		// and is active, and its presenter handle equals this participant's number.
		if (isShareCapable) {
			ScreenShareConfig conf = getCollaborationController().GetScreenShareConfig();
			isPresenting = ((conf != null) && (conf.isActive()) && (participant.getParticipantNumber() == conf.getPresenterHandle()));
		}

		final boolean isDesignatedPresenter = (designatedPresenterHandle == participant.getParticipantNumber()) && isShareCapable;
		final boolean isMuted = participant.getIsMuted();
		final boolean isRecording = participant.getIsRecording();
		final String xmppJid = participant.getXmppUsername();
		final long timeJoined = participant.getStartTime();
		final long timeLeft = participant.getEndTime();
		final boolean isModerator = participant.getIsModerator();
		final boolean isVideoFloor = participant.getHasVideoFloor();
		// Network recording is shown only on moderator rows, matching onNetworkRecordingChanged,
		// which updates only moderators.
		final boolean isNetworkRecording = ((participant.getIsModerator()) && (getCollaborationController().getNetworkRecordingStatus()));

		return new ParticipantListItemDataBuilder()
				.setId(sipNumber)
				.setSipNumber(sipUsername)
				.setName(displayName)
				.setXmppJid(xmppJid)
				.setLabel(label)
				.setIsMuted(isMuted)
				.setIsRecording(isRecording)
				.setIsCallCapable(isSipCapable)
				.setIsPresenterCapable(isShareCapable)
				.setIsVideoCapable(isVideoCapable)
				.setIsPresenting(isPresenting)
				.setIsDesignated(isDesignatedPresenter)
				.setTimeJoined(timeJoined)
				.setTimeLeft(timeLeft)
				.setIsModerator(isModerator)
				.setHasVideoFloor(isVideoFloor)
				.setHasVoiceLevelInfo((participantVoiceActivity != null))
				.setIsTalking((participantVoiceActivity != null) && participantVoiceActivity.isTalking())
				.setHasAudioFloor((participantVoiceActivity != null) && participantVoiceActivity.hasAudioFloor())
				.setEnergyLevel((participantVoiceActivity != null) ? participantVoiceActivity.getEnergyLevel() : -1)
				.setIsNetworkRecoding(isNetworkRecording)
				.create();
	}

	@Override
	@MainThread
	public void onCreate() {
		super.onCreate();
		// Matcher cache holds up to MATCHER_CACHE_SIZE entries; it is finished and dropped in
		// onDestroy.
		mParticipantMatcher = new ParticipantMatcher(MATCHER_CACHE_SIZE, getContext());
		getPhoneCtrl().getCallsApi().addListener(mCallsListener);
		// Attached as a weak observer, so the presenter keeps mVccsObserver in a strong field to
		// keep it alive.
		getCollaborationController().getObservable().attachWeakObserver(mVccsObserver);
	}

	/**
	 * Keeps the lists in step with the conference: full reloads for presenter or list replacement,
	 * incremental edits for deltas, and in-place field updates for voice and recording changes.
	 */
	private final ICollaborationObserver mVccsObserver = new CollabObserverAdapter() {
		@Override
		public void onPresenterInfoChanged() {
			loadAllParticipants();
		}

		@Override
		public void onNewParticipantList(@NonNull List<ParticipantStatus> newParticipants) {
			loadAllParticipants();
		}

		@Override
		public void onParticipantListChanged(@NonNull List<ParticipantStatus> addedParticipants,
		                                     @NonNull List<ParticipantStatus> removedParticipants,
		                                     @NonNull List<ParticipantStatus> modifiedParticipants) {
			// Removes the current user from all three deltas first, so deltas never add, remove or
			// modify the user's own row.
			ParticipantStatus self = ParticipantManager.getSelf();
			if (self != null) {
				ParticipantManager.removeParticipant(self, addedParticipants);
				ParticipantManager.removeParticipant(self, removedParticipants);
				ParticipantManager.removeParticipant(self, modifiedParticipants);
			}

			int participantHandle = -1, designatedPresenterHandle = -1;
			ParticipantStatus host = ParticipantManager.getPresenter();

			if (host != null) {
				participantHandle = host.getParticipantNumber();
				designatedPresenterHandle = participantHandle;
			}

			final SparseArray<OnVoiceActivityChanged> voiceActivityChangeList = getCollaborationController().getVoiceActivityChangeList();
			synchronized (mParticipantsLock) {
				final List<ParticipantListItemData> addedParticipantsData = convertAllToSimpleItems(addedParticipants);
				final List<ParticipantListItemData> removedParticipantsData = convertAllToSimpleItems(removedParticipants);
				// Order moves people between lists: someone invited who joins appears in added,
				// leaves the invited and left lists and enters active; a later leave moves them
				// from active to left. Removals from active run before additions so a row that is
				// both removed and re-added ends up active.
				mActiveParticipants.removeAll(removedParticipantsData);
				mInvitedParticipants.removeAll(addedParticipantsData);
				mLeftParticipants.removeAll(addedParticipantsData);
				mActiveParticipants.addAll(addedParticipantsData);
				mLeftParticipants.addAll(removedParticipantsData);

				for (ParticipantStatus participant : modifiedParticipants) {
					// replace modified participants that are already in the active list
					final OnVoiceActivityChanged onVoiceActivityChanged = voiceActivityChangeList.get(participant.getParticipantNumber());
					ParticipantListItemData updatedParticipantData = convertToSimpleItem(participant, onVoiceActivityChanged, participantHandle, designatedPresenterHandle);
					// Matches through the item's equals; a modified participant not already active
					// is dropped rather than added.
					int indexOf = mActiveParticipants.indexOf(updatedParticipantData);
					if (indexOf != -1) {
						mActiveParticipants.set(indexOf, updatedParticipantData);
					}
				}
				sortParticipants();
			}

			// Fired after the lock is released, so listeners can read the providers without
			// waiting on it.
			firePresenterEvent(Events.PARTICIPANTS_UPDATED);
		}

		@Override
		public void onParticipantVoiceActivityChanged(@NonNull OnVoiceActivityChanged onVoiceActivityChanged) {
			synchronized (mParticipantsLock) {
				final Set<Integer> updatedItems = new HashSet<>();
				// Updates the matching rows' fields in place and reports their indices in the
				// sorted active list, so the view can refresh only those rows; no resort is done.
				for (int i = 0; i < mActiveParticipants.size(); i++) {
					final ParticipantListItemData item = mActiveParticipants.get(i);
					if (item.id == onVoiceActivityChanged.getVccsConferenceParticipantHandle()) {
						item.isTalking = onVoiceActivityChanged.isTalking();
						item.energyLevel = onVoiceActivityChanged.getEnergyLevel();
						item.hasAudioFloor = onVoiceActivityChanged.hasAudioFloor();
						item.hasVoiceLevelInfo = true;
						updatedItems.add(i);
					}
				}
				// Fired even when no row matched, with an empty index set.
				firePresenterEvent(Events.PARTICIPANTS_VOICE_LEVEL_CHANGED, updatedItems);
			}
		}

		@Override
		public void onNetworkRecordingChanged(boolean networkRecording) {
			synchronized (mParticipantsLock) {
				final Set<Integer> updatedItems = new HashSet<>();
				// Flags every moderator row with the new recording state and reports their indices
				// with NETWORK_RECORDING_CHANGED.
				for (int i = 0; i < mActiveParticipants.size(); i++) {
					final ParticipantListItemData item = mActiveParticipants.get(i);
					if (!item.isModerator) {
						continue;
					}
					item.isNetworkRecoding = networkRecording;
					updatedItems.add(i);
				}
				firePresenterEvent(Events.NETWORK_RECORDING_CHANGED, updatedItems);
			}
		}
	};

	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		// Each subscription rebuilds the active list from the participant manager so a newly
		// attached view sees current state.
		loadAllParticipants();
	}

	/**
	 * Rebuilds only the active list; invited and left rows are kept. With no monitored conference
	 * it reports the conference as finished instead of emptying the list.
	 */
	private void loadAllParticipants() {
		SimpleVccsConference simpleVccsConference = getCollaborationController().getMonitoredConference();
		if (simpleVccsConference != null) {
			debug("Loading all participants...");
			List<ParticipantStatus> participants = ParticipantManager.getParticipants(false);
			synchronized (mParticipantsLock) {
				mActiveParticipants.clear();
				mActiveParticipants.addAll(convertAllToSimpleItems(participants));
				sortParticipants();
			}
			firePresenterEvent(Events.PARTICIPANTS_UPDATED);
		} else {
			debug("No conference available");
			firePresenterEvent(Events.CONFERENCE_FINISHED);
		}

	}

	/**
	 * Called from blocks already holding mParticipantsLock; Java monitors are reentrant, so the
	 * nested lock is harmless.
	 */
	private void sortParticipants() {
		synchronized (mParticipantsLock) {
			// Moderators come first, then newest join first: a moderator joined at 100 and others
			// at 200 and 300 sort as moderator, 300, 200. Long.signum turns the long difference
			// into -1, 0 or 1 instead of narrowing it to int.
			Collections.sort(mActiveParticipants, (lhs, rhs) -> {
				if (lhs.isModerator == rhs.isModerator) {
					return Long.signum(rhs.timeJoined - lhs.timeJoined);
				} else {
					return lhs.isModerator ? -1 : 1;
				}
			});
			Collections.sort(mInvitedParticipants, (lhs, rhs) -> Long.signum(rhs.timeJoined - lhs.timeJoined));
			// Left rows sort by leave time ascending, oldest departure first, unlike the other two
			// lists.
			Collections.sort(mLeftParticipants, (lhs, rhs) -> Long.signum(lhs.timeLeft - rhs.timeLeft));
		}
	}

	/**
	 * One queued invite: recipients, the chat key built from all of them, and the chat type id,
	 * held until a conference URL is available.
	 */
	private static final class PendingChatInvite {
		public final ParticipantsSet participants;
		public final String chatKey;
		public final int chatType;

		private PendingChatInvite(ParticipantsSet participants, String chatKey, int chatType) {
			this.participants = participants;
			this.chatKey = chatKey;
			this.chatType = chatType;
		}
	}

	/**
	 * Builds an XMPP buddy key for the jid under the first active XMPP account, using its user at
	 * domain without a port; returns an empty string when no such account is active.
	 */
	public String getBuddyKeyForJid(String jid) {
		List<Account> accounts = getAccounts().getAccounts(AccountsFilter.ACTIVE_XMPP);
		if (!accounts.isEmpty()) {
			Account account = accounts.get(0);
			String accountUserAtDomain = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(account));
			return BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountUserAtDomain, jid);
		}
		return "";
	}

	public void invitePeople(List<String> keys, List<String> labels, List<String> jids) {
		// Keys go through a HashSet, so duplicate keys produce one recipient.
		ParticipantsSet participants = new ParticipantsSet(BuddyKeyUtils.getStringFromBuddyKeys(new HashSet<>(keys)));
		String chatKey = participants.getSerializedParticipantKeys();
		int chatType = ChatType.XMPP.getTypeId();

		mPendingChatInvites.add(new PendingChatInvite(participants, chatKey, chatType));

		// Cancels any earlier URL request so only the latest one delivers; its queued invite stays
		// in mPendingChatInvites and is sent by this request.
		if (mInviteDisposable != null) {
			mInviteDisposable.dispose();
		}

		mInviteDisposable = getCollaborationController()
				.rx()
				.getInviteUrl()
				.subscribe(conferenceUrl -> {
					String collaborationUrl = conferenceUrl.getUrl();
					boolean somethingInvited = false;
					while (!mPendingChatInvites.isEmpty()) {
						PendingChatInvite pendingChatInvite = mPendingChatInvites.poll();
						if (pendingChatInvite != null) {
							for (Participant participant : pendingChatInvite.participants) {
								ChatType type = ChatModule.Companion.typeFromInt(pendingChatInvite.chatType);
								// One message per recipient, each addressed to that single
								// participant but tagged with the group chat key of the whole
								// invite.
								getChatApi().sendMessage(new ParticipantsSet(participant.toString()), collaborationUrl, type, pendingChatInvite.chatKey);
								somethingInvited = true;
							}
						}
					}

					if (somethingInvited) {
						firePresenterEvent(Events.INVITE_SUCCESS);
					}
				}, e -> firePresenterEvent(Events.INVITE_FAIL));

		// The invited list is updated right away, before any message is sent; removeAll then
		// addAll replaces rows for people invited again instead of duplicating them, and anyone
		// re-invited leaves the left list.
		List<ParticipantListItemData> convertedParticipants = convertToParticipants(keys, labels, jids);
		synchronized (mParticipantsLock) {
			mInvitedParticipants.removeAll(convertedParticipants);
			mInvitedParticipants.addAll(convertedParticipants);
			mLeftParticipants.removeAll(convertedParticipants);
		}
		firePresenterEvent(Events.PARTICIPANTS_UPDATED);
	}

	/**
	 * Events sent to the view; PARTICIPANTS_VOICE_LEVEL_CHANGED and NETWORK_RECORDING_CHANGED
	 * carry the set of changed active-list indices.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		PARTICIPANTS_UPDATED,
		PARTICIPANTS_VOICE_LEVEL_CHANGED,
		CONFERENCE_FINISHED,
		INVITE_SUCCESS,
		INVITE_FAIL,
		NETWORK_RECORDING_CHANGED
	}

	/**
	 * The list-changing controls below only forward to the collaboration controller; the lists
	 * change when the controller reports the result through mVccsObserver.
	 */
	public void toggleMuteAllParticipant(boolean muteAllParticipantChecked) {
		getCollaborationController().setMuteAllParticipant(muteAllParticipantChecked);
	}

	public void toggleLockBridgeMute(boolean lockBridgeMuteChecked) {
		getCollaborationController().setLockBridgeMute(lockBridgeMuteChecked);
	}

	public boolean isMuteAllParticipantOn() {
		return getCollaborationController().isMuteAllParticipants();
	}

	public boolean isLockBridgeMute() {
		return getCollaborationController().isLockBridgeMute();
	}

	public void muteParticipant(boolean muteChecked, int participantNumber) {
		getCollaborationController().muteParticipant(muteChecked, participantNumber);
	}

	public void setScreenSharePresenter(int participantNumber) {
		getCollaborationController().setScreenSharePresenter(participantNumber);
	}

	public void setVideoFloor(int participantNumber) {
		getCollaborationController().setVideoFloor(participantNumber);
	}

	public void kickParticipant(int participantNumber) {
		getCollaborationController().kickParticipant(participantNumber);
	}

	public ParticipantMatcher getParticipantMatcher() {
		return mParticipantMatcher;
	}

	public boolean isCurrentUserModerator() {
		return ParticipantManager.isCurrentUserModerator();
	}

	/**
	 * Returns the socket participant number from the monitored conference's details, or -1 when
	 * there is no conference or no details.
	 */
	public int getHostParticipantId() {
		SimpleVccsConference simpleVccsConference = getCollaborationController().getMonitoredConference();
		VccsConference.ConferenceDetails details = null;
		if (simpleVccsConference != null) {
			details = simpleVccsConference.getDetails();
		}
		return (details != null) ? details.getSocketParticipantNumber() : -1;
	}

	@Override
	@MainThread
	public void onDestroy() {
		super.onDestroy();
		// Detaches in reverse order of onCreate so no observer or call callback runs against the
		// cleared state below.
		getCollaborationController().getObservable().detachObserver(mVccsObserver);
		getPhoneCtrl().getCallsApi().removeListener(mCallsListener);
		mPendingChatInvites.clear();
		mParticipantMatcher.finish();
		mParticipantMatcher = null;
		synchronized (mParticipantsLock) {
			mActiveParticipants.clear();
			mInvitedParticipants.clear();
			mLeftParticipants.clear();
			// The data providers keep their own references to the cleared lists, so after this
			// they report zero items rather than reading these fields.
			mActiveParticipants = null;
			mInvitedParticipants = null;
			mLeftParticipants = null;
		}
	}


	public ISimpleDataProvider<ParticipantListItemData> getActiveListDataProvider() {
		return mActiveListDataProvider;
	}

	/**
	 * Field initializers run in textual order, so the list fields above are already set when each
	 * provider captures its list.
	 */
	private ISimpleDataProvider<ParticipantListItemData> mActiveListDataProvider = createDataProvider(mActiveParticipants);

	public ISimpleDataProvider<ParticipantListItemData> getInvitedListDataProvider() {
		return mInvitedListDataProvider;
	}

	private ISimpleDataProvider<ParticipantListItemData> mInvitedListDataProvider = createDataProvider(mInvitedParticipants);

	public ISimpleDataProvider<ParticipantListItemData> getLeftListDataProvider() {
		return mLeftListDataProvider;
	}

	/**
	 * Every provider call takes mParticipantsLock, the same lock the writers use, so a read never
	 * sees a list mid-update; clean empties the backing list.
	 */
	private ISimpleDataProvider<ParticipantListItemData> createDataProvider(final List<ParticipantListItemData> source) {
		return new ISimpleDataProvider<ParticipantListItemData>() {
			@Override
			public int getItemsCount() {
				synchronized (mParticipantsLock) {
					return source.size();
				}
			}

			@Override
			public ParticipantListItemData getItemAt(final int index) {
				synchronized (mParticipantsLock) {
					return source.get(index);
				}
			}

			@Override
			public void clean() {
				synchronized (mParticipantsLock) {
					source.clear();
				}
			}
		};
	}

	private ISimpleDataProvider<ParticipantListItemData> mLeftListDataProvider = createDataProvider(mLeftParticipants);

	/**
	 * Services below are fetched from the app-wide graph singleton on every call rather than
	 * cached.
	 */
	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private IChatApi getChatApi() {
		return BriaGraph.INSTANCE.getChatApi();
	}

	private CollaborationController getCollaborationController() {
		return BriaGraph.INSTANCE.getCollaborationController();
	}

	private PhoneController getPhoneCtrl() {
		return BriaGraph.INSTANCE.getPhoneCtrl();
	}
}
