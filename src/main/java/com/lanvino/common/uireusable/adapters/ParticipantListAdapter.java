/*
 * Binds conference participant rows, each read from a data provider by position, to list row
 * views. Each bind builds a MatcherKey from the row's XMPP JID, SIP number and id and asks the
 * ParticipantMatcher for a resolved display name and photo. When none is known yet, it asks the
 * matcher to load one; the matcher later calls onParticipantMatched, which stores fresh initials
 * and rebinds every row. The moderator flag chooses the controls: others get a private chat
 * button, while moderators get a mute toggle and an expandable host panel whose open state lives
 * in mOpenedItems. Every button press is forwarded to the optional
 * OnParticipantActionClickListener.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey;
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData;
import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.VccsConference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ParticipantListAdapter extends AbstractRecyclerAdapter<ParticipantListItemData, ParticipantListAdapter.ParticipantViewHolder> implements OnParticipantMatchedListener {
    private static final String TAG = "ParticipantListAdapter";

    private static final float FADED_ALPHA = 0.4f;
    /**
     * Degrees the expand arrow is turned while the host panel is open; 180 points it the other
     * way.
     */
    private static final float ARROW_ROTATION_MAX = 180;

    private boolean mIsCurrentUserModerator;
    /**
     * Keyed by adapter position, not by participant, so an entry is only valid until the list
     * changes; notifyDataChanged and cleanup clear it for that reason.
     */
    private SparseArray<String> mInitialsCache = new SparseArray<>();
    private OnParticipantActionClickListener mItemActionListener;
    private ParticipantMatcher mMatcher;
    /**
     * Holds item hash codes rather than positions, so a row stays expanded when it is rebound at
     * another position, as long as its item hashes the same.
     */
    private Set<Integer> mOpenedItems = new HashSet<>();

    /**
     * Registering as the matcher's listener is what routes loads started in onUpdateNeeded back
     * into onParticipantMatched.
     */
    public ParticipantListAdapter(@LayoutRes int rowId, ISimpleDataProvider<ParticipantListItemData> participantList, @NonNull ParticipantMatcher matcher) {
        super(rowId);
        setDataProvider(participantList);
        mMatcher = matcher;
        mMatcher.setListener(this);
    }

    /**
     * A rebind is only requested once holders exist; rows bound later read the flag when they are
     * first bound.
     */
    public void setCurrentUserModerator(boolean isModerator) {
        mIsCurrentUserModerator = isModerator;
        if (mViewHolders.size() != 0) {
            notifyDataChanged();
        }
    }

    /**
     * Despite the method name, the listener receives all five row actions, not only private chat.
     */
    public void setOnPrivateChatClickListener(@Nullable OnParticipantActionClickListener itemActionListener) {
        mItemActionListener = itemActionListener;
    }

    @Override
    protected ParticipantViewHolder provideNewViewHolder(View view, int viewType) {
        return new ParticipantViewHolder(view);
    }

    /**
     * Runs once per new holder: it clears the row backgrounds, tints the default avatar and voice
     * icons light gray, and gives the chat and arrow buttons a transparent background in the brand
     * color.
     */
    @Override
    protected void onNewViewHolderReady(ParticipantViewHolder holder, int viewType) {
        Log.d(TAG, "Recoloring the item view");
        holder.getContent().setBackground(null);
        ((ViewGroup) holder.getContent().getParent()).setBackgroundColor(Color.TRANSPARENT);


        Coloring coloring = BriaGraph.INSTANCE.getColoring();
        holder.avatar.setImageDrawable(coloring.colorDrawable(holder.avatar.getDrawable(), Color.LTGRAY));

        holder.voiceActivity.setImageDrawable(coloring.colorDrawable(holder.voiceActivity.getDrawable(), Color.LTGRAY));

        holder.label.setAlpha(0.6f);

        int brandColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault));
        Drawable drawable = Coloring.createBackgroundDrawable(Color.TRANSPARENT, brandColor);
        holder.privateChat.setBackground(drawable);
        // A second drawable is built because a single Drawable instance can only call back to one
        // view.
        drawable = Coloring.createBackgroundDrawable(Color.TRANSPARENT, brandColor);
        holder.arrowMore.setBackground(drawable);


    }

    @Override
    protected void onUpdateNeeded(ParticipantViewHolder holder, int position) {
        ISimpleDataProvider<ParticipantListItemData> data = getDataProvider();
        if (data == null) {
            Log.w(TAG, "Cannot update the participant list, provider is null");
            return;
        }

        Log.d(TAG, "Updating the item view");
        final ParticipantListItemData itemAt = data.getItemAt(position);
        // Captured for the arrow click handler below, which adds or removes this value in
        // mOpenedItems.
        final int itemHash = itemAt.hashCode();

        MatcherKey key = new MatcherKey();
        key.xmppJid = itemAt.xmppJid;
        key.sipNumber = itemAt.sipNumber;
        key.id = itemAt.id;


        // With no match, the row first shows the raw provider name; once loading finishes,
        // onParticipantMatched rebinds it with the matched name and photo.
        ParticipantMatch match = mMatcher.getMatchedInfo(key);
        if (match == null) {
            mMatcher.loadParticipantInfo(key, itemAt.name);
        }
        holder.name.setText(match == null ? itemAt.name : match.displayName);
        Bitmap avatar = match == null ? null : match.photo;
        // Without a photo, a plain circle is drawn with initials over it, for example "Ada
        // Lovelace" shows "AL".
        if (avatar == null) {
            holder.avatar.setImageDrawable(null);
            holder.avatar.setImageResource(R.drawable.circle);
            String initials = mInitialsCache.get(position);
            if (initials == null) {
                initials = getInitials(itemAt.name);
                mInitialsCache.put(position, initials);
            }
            holder.initials.setText(initials);
            holder.initials.setVisibility(View.VISIBLE);
        } else {
            holder.avatar.setImageBitmap(avatar);
            holder.initials.setVisibility(View.GONE);
        }

        // The user's own status, used below to hide chat buttons on the user's own row; when it is
        // null, no row is treated as the user's.
        VccsConference.ParticipantStatus currentUser = ParticipantManager.getSelf();

        // Non-moderators see private chat only when the participant is already matched, has a
        // non-empty JID, and is not the current user.
        if (!mIsCurrentUserModerator) {
            if (match != null
                    && !TextUtils.isEmpty(itemAt.xmppJid)
                    && (currentUser == null || !currentUser.getXmppUsername().equals(itemAt.xmppJid))) {
                holder.privateChat.setVisibility(View.VISIBLE);
                holder.privateChat.setOnClickListener(v -> {
                    if (mItemActionListener != null) {
                        mItemActionListener.onPrivateChatClick(v, itemAt.xmppJid, position);
                    }
                });
            } else {
                holder.privateChat.setVisibility(View.GONE);
                holder.privateChat.setOnClickListener(null);
            }
        } else {
            holder.privateChat.setVisibility(View.GONE);
        }

        // The handler passes the toggle's isActive() state as it reads at click time, together
        // with the participant id.
        if (mIsCurrentUserModerator) {
            holder.muteState.setVisibility(View.VISIBLE);
            holder.muteState.setActive(itemAt.isMuted);
            holder.muteState.setOnClickListener(v -> {
                if (mItemActionListener != null) {
                    mItemActionListener.onMuteToggleClick((TwoStateImageView) v, itemAt.id, ((TwoStateImageView) v).isActive());
                }
            });
        } else {
            holder.muteState.setVisibility(View.GONE);
        }

        if (mIsCurrentUserModerator) {
            holder.arrowMore.setVisibility(View.VISIBLE);
            // Restores the expanded or collapsed look from mOpenedItems, because recycled holders
            // may still show another row's state.
            if (mOpenedItems.contains(itemHash)) {
                holder.hostOptionsPanel.setVisibility(View.VISIBLE);
                holder.arrowMore.setRotation(ARROW_ROTATION_MAX);
            } else {
                holder.hostOptionsPanel.setVisibility(View.GONE);
                holder.arrowMore.setRotation(0);
            }
            // The handler decides from the panel's visibility at click time, then records the
            // change under the hash captured at bind time and animates the arrow.
            holder.arrowMore.setOnClickListener(v -> {
                if (holder.hostOptionsPanel.getVisibility() == View.VISIBLE) {
                    mOpenedItems.remove(itemHash);
                    holder.hostOptionsPanel.setVisibility(View.GONE);
                    holder.arrowMore.animate().rotation(0);
                } else {
                    mOpenedItems.add(itemHash);
                    holder.hostOptionsPanel.setVisibility(View.VISIBLE);
                    holder.arrowMore.animate().rotation(ARROW_ROTATION_MAX);
                }
            });
        } else {
            holder.hostOptionsPanel.setVisibility(View.GONE);
        }

        if (mIsCurrentUserModerator) {
            // The presenter icon appears only for participants able to present: it is filled when
            // the participant is designated and hollow when not.
            holder.hostPresenter.setVisibility(itemAt.isPresenterCapable ? View.VISIBLE : View.GONE);
            if (itemAt.isDesignated) {
                holder.hostPresenter.setImageResource(R.drawable.vccs_presenterfilled);
            } else {
                holder.hostPresenter.setImageResource(R.drawable.vccs_presenter_hollow);
            }
            holder.hostPresenter.setOnClickListener(v -> {
                if (mItemActionListener != null) {
                    mItemActionListener.onPresenterIconClick(v, itemAt);
                }
            });

            // For video-capable participants, the icon offers to strip the video floor if they
            // hold it and to assign it if they don't.
            if (itemAt.isVideoCapable) {
                holder.hostVideoFloor.setVisibility(View.VISIBLE);
                if (itemAt.hasVideoFloor) {
                    holder.hostVideoFloor.setImageResource(R.drawable.vccs_stripfloor);
                } else {
                    holder.hostVideoFloor.setImageResource(R.drawable.vccs_assignfloor);
                }
                holder.hostVideoFloor.setOnClickListener(v -> {
                    if (mItemActionListener != null) {
                        mItemActionListener.onAssignVideoFloorClick(v, itemAt);
                    }
                });
            } else {
                holder.hostVideoFloor.setVisibility(View.GONE);
                holder.hostVideoFloor.setOnClickListener(null);
            }

            holder.hostRemoveParticipant.setVisibility(View.VISIBLE);
            holder.hostRemoveParticipant.setOnClickListener(v -> {
                if (mItemActionListener != null) {
                    Log.d(TAG, "Kicking participant: " + itemAt.id + " " + itemAt.name + " " +itemAt.xmppJid);
                    mItemActionListener.onRemoveParticipantClick(v, itemAt.id);
                }
            });

            // Same self and empty-JID check as the non-moderator chat button, but here no resolved
            // match is required.
            if (!TextUtils.isEmpty(itemAt.xmppJid)
                    && (currentUser == null || !currentUser.getXmppUsername().equals(itemAt.xmppJid))){
                holder.hostIm.setVisibility(View.VISIBLE);
                holder.hostIm.setOnClickListener(v -> {
                    if (mItemActionListener != null) {
                        mItemActionListener.onPrivateChatClick(v, itemAt.xmppJid, position);
                    }
                });
            } else {
                holder.hostIm.setVisibility(View.GONE);
                holder.hostIm.setOnClickListener(null);
            }
        } else {
            holder.hostPresenter.setVisibility(View.GONE);
            holder.hostVideoFloor.setVisibility(View.GONE);
            holder.hostRemoveParticipant.setVisibility(View.GONE);
            holder.hostIm.setVisibility(View.GONE);
        }

        if (itemAt.isPresenting) {
            holder.presenter.setVisibility(View.VISIBLE);

            if (itemAt.isPresenting) {
                holder.presenter.setAlpha(1f);
            } else {
                holder.presenter.setAlpha(FADED_ALPHA);
            }
        } else {
            holder.presenter.setVisibility(View.GONE);
        }

        if (itemAt.label == null) {
            holder.label.setVisibility(View.GONE);
        } else {
            holder.label.setText(itemAt.label);
            holder.label.setVisibility(View.VISIBLE);
        }

        // The recording group shows for either kind of recording; the extra network-recording icon
        // needs both that flag and the participant being a moderator.
        if (itemAt.isRecording || itemAt.isNetworkRecoding) {
            holder.recordingView.setVisibility(View.VISIBLE);
            holder.recording.setVisibility(View.VISIBLE);
            holder.networkRecording.setVisibility(itemAt.isModerator && itemAt.isNetworkRecoding ? View.VISIBLE : View.GONE);
            holder.recording.startBlinking();
        } else {
            holder.recordingView.setVisibility(View.GONE);
            holder.recording.setVisibility(View.GONE);
            holder.networkRecording.setVisibility(View.GONE);
        }

        // The voice icon is hidden when the item carries no voice level data, since the drawable
        // choice depends on it.
        if (!itemAt.hasVoiceLevelInfo) {
            holder.voiceActivity.setVisibility(View.GONE);
        } else {
            holder.voiceActivity.setImageResource(getVoiceActivityDrawable(itemAt));
            holder.voiceActivity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Muted overrides everything, and a participant who is not talking shows inactive. Otherwise
     * energyLevel picks the icon: 0 inactive, 1–3 low, 4–7 medium, 8–9 high, and any other value,
     * including negatives or 10 and above, overload. For example, talking at level 5 gives medium.
     */
    @DrawableRes
    private int getVoiceActivityDrawable(@NonNull ParticipantListItemData item) {
        if (item.isMuted) {
            return R.drawable.ic_voice_activity_muteoverlay;
        } else {
            if (!item.isTalking) {
                return R.drawable.ic_voice_activity_inactive;
            } else {
                switch (item.energyLevel) {
                    case 0:
                        return R.drawable.ic_voice_activity_inactive;

                    case 1:
                    case 2:
                    case 3:
                        return R.drawable.ic_voice_activity_low;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return R.drawable.ic_voice_activity_medium;

                    case 8:
                    case 9:
                        return R.drawable.ic_voice_activity_high;

                    default:
                        return R.drawable.ic_voice_activity_overload;
                }
            }
        }
    }

    /**
     * Cached initials are keyed by position, and positions can shift after a data change, so they
     * are dropped before rebinding.
     */
    @Override
    public void notifyDataChanged() {
        if (mInitialsCache != null) {
            mInitialsCache.clear();
        }

        super.notifyDataChanged();
    }

    @Override
    public void cleanup() {
        if (mInitialsCache != null) {
            mInitialsCache.clear();
        }

        super.cleanup();
    }

    /**
     * Sets the cache to null and detaches from the matcher, so no further matches arrive here; the
     * null checks in notifyDataChanged and cleanup allow those calls afterwards.
     */
    public void clearCache() {
        if (mInitialsCache != null) {
            mInitialsCache.clear();
            mInitialsCache = null;
        }

        if (mMatcher != null) {
            mMatcher.setListener(null);
        }
    }

    public class ParticipantViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public TextView name;
        public TextView label;
        public TextView initials;
        public ImageView avatar;
        public ImageView privateChat;
        public ImageView presenter;
        public ImageView voiceActivity;
        public ViewGroup recordingView;
        public BlinkImageView recording;
        public ImageView networkRecording;
        public TwoStateImageView muteState;
        public ImageView arrowMore;
        public ViewGroup hostOptionsPanel;
        public ImageView hostPresenter;
        public ImageView hostIm;
        public ImageView hostVideoFloor;
        public ImageView hostRemoveParticipant;

        protected ParticipantViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.vccs_part_item_name);
            label = itemView.findViewById(R.id.vccs_part_item_label);
            initials = itemView.findViewById(R.id.vccs_part_item_initials);
            avatar = itemView.findViewById(R.id.vccs_part_item_avatar);
            privateChat = itemView.findViewById(R.id.vccs_part_item_private_im);
            presenter = itemView.findViewById(R.id.vccs_part_item_icon_presenter);
            voiceActivity = itemView.findViewById(R.id.vccs_part_item_voice_activity);
            recordingView = itemView.findViewById(R.id.vccs_part_item_recording);
            recording = itemView.findViewById(R.id.vccs_part_item_recording_image);
            networkRecording = itemView.findViewById(R.id.vccs_part_item_recording_icon_outer);
            muteState = itemView.findViewById(R.id.vccs_part_item_mute_state);
            arrowMore = itemView.findViewById(R.id.vccs_part_item_arrow_more);
            hostOptionsPanel = itemView.findViewById(R.id.vccs_part_item_options_more);
            hostPresenter = itemView.findViewById(R.id.vccs_part_item_options_more_participant);
            hostIm = itemView.findViewById(R.id.vccs_part_item_options_more_im);
            hostVideoFloor = itemView.findViewById(R.id.vccs_part_item_options_more_video);
            hostRemoveParticipant = itemView.findViewById(R.id.vccs_part_item_options_more_remove);
        }

        /**
         * Draws a gray oval when the photo is null, otherwise shows the bitmap.
         */
        public void setAvatar(Bitmap photo) {
            if (photo == null) {
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
                avatar.setImageDrawable(drawable);
            } else {
                avatar.setImageBitmap(photo);
            }
        }
    }

    /**
     * Null or blank names give "X". Otherwise the name is split on single whitespace characters,
     * and the first letter of each of the first two parts is taken, skipping empty parts. For
     * example, "Ada  Lovelace" with two spaces splits into "Ada", "", "Lovelace" and gives just
     * "A"; " Bo" gives "B".
     */
    @NonNull
    private String getInitials(@Nullable String name) {
        if (name == null || name.trim().isEmpty()) {
            return "X";
        }

        String[] parts = name.split("\\s");
        StringBuilder res = new StringBuilder(2);

        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Parsing name " + Arrays.toString(parts));
        }

        for (int i = 0; i < Math.min(parts.length, 2); i++) {
            if (!TextUtils.isEmpty(parts[i])) {
                res.append(parts[i].charAt(0));
            }
        }

        return res.toString();
    }

    /**
     * Scans rows in order and takes the first whose SIP number or JID equals the match key, or
     * whose name equals the matched display name. It stores initials for that index, then requests
     * a full rebind whenever a provider exists, even if no row matched.
     */
    @Override
    public void onParticipantMatched(@NonNull ParticipantMatch match) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Matched: " + match);
        }

        ISimpleDataProvider<ParticipantListItemData> provider = getDataProvider();
        int foundIndex = -1;
        if (provider != null && provider.getItemsCount() > 0) {
            ParticipantListItemData item = null;

            for (int i = 0; i < provider.getItemsCount(); i++) {
                item = provider.getItemAt(i);

                boolean matchedBySip = item.sipNumber != null && item.sipNumber.equals(match.key.sipNumber);
                boolean matchedByXmpp = item.xmppJid != null && item.xmppJid.equals(match.key.xmppJid);
                // A name match alone is enough to pick a row, even when SIP and XMPP differ; debug
                // builds log a warning for that case.
                boolean matchedByName = item.name.equals(match.displayName);

                if (ClientConfig.get().isDebugMode() &&
                        (matchedByName && !matchedByXmpp && !matchedBySip)) {
                    Log.w(TAG, "Warning! This participant's name is matching, but SIP and XMPP are not!");
                    Log.w(TAG, "Matched name: " + item.name + ", SIP: " + item.sipNumber + ", XMPP: " + item.xmppJid);
                }
                if (matchedBySip || matchedByXmpp || matchedByName) {
                    foundIndex = i;
                    break;
                }
            }
        }

        if (foundIndex != -1) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Updating initials with new display name for " + match.displayName);
            }
            String initials = getInitials(match.displayName);
            mInitialsCache.put(foundIndex, initials);
        } else {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Participant not found! " + match.displayName);
            }
        }

        if (provider != null) {
            notifyDataChanged();
        }

    }

    /**
     * Row actions reported by the adapter; a listener that is not set means clicks do nothing.
     */
    public interface OnParticipantActionClickListener {
        void onPrivateChatClick(@NonNull View view, @NonNull String xmppJid, @IntRange(from = 0) int position);
        void onPresenterIconClick(@NonNull View view, ParticipantListItemData data);
        void onAssignVideoFloorClick(@NonNull View view, ParticipantListItemData data);
        void onRemoveParticipantClick(@NonNull View view, int participantId);
        void onMuteToggleClick(@NonNull TwoStateImageView view, int participantId, boolean isMuted);
    }
}
