/*
 * Carries one participant's identity (numeric id, SIP number, name, XMPP JID and label) and
 * conference state flags for a list row. equals is a loose identity match that accepts agreement
 * on any one of several identifiers, chosen by which of them both sides have. equalsFull compares
 * id, name, identifiers, label and most state fields to tell whether a row's content changed. The
 * constant hashCode keeps hash-based collections usable with the loose equals.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ParticipantListItemData
{
	public int id;

	@Nullable
	public String sipNumber;
	@NonNull
	public String name;
	@Nullable
	public String xmppJid;
	@Nullable
	public String label;

	public boolean isMuted;

	public boolean isRecording;
	public boolean isCallCapable;
	public boolean isPresenterCapable;
	public boolean isVideoCapable;
	public boolean isPresenting;
	public boolean isDesignated;
	public long timeJoined;
	public long timeLeft;
	public boolean isModerator;
	public boolean isTalking;
	public boolean hasAudioFloor;
	public int energyLevel;
	public boolean hasVoiceLevelInfo;
	public boolean hasVideoFloor;
	public boolean isNetworkRecoding;

	public ParticipantListItemData(int id, @Nullable String sipNumber, @NonNull String name,
								   @Nullable String xmppJid, @Nullable String label,
								   boolean isMuted, boolean isRecording, boolean isCallCapable,
								   boolean isPresenterCapable, boolean isVideoCapable,
								   boolean isPresenting, boolean isDesignated, boolean hasVoiceLevelInfo,
								   boolean isTalking, boolean hasAudioFloor, int energyLevel,
								   long timeJoined, long timeLeft, boolean isModerator,
								   boolean hasVideoFloor, boolean isNetworkRecoding)
	{
		this.id = id;
		this.name = name;
		this.sipNumber = sipNumber;
		this.xmppJid = xmppJid;
		this.label = label;
		this.isMuted = isMuted;
		this.isRecording = isRecording;
		this.isCallCapable = isCallCapable;
		this.isPresenterCapable = isPresenterCapable;
		this.isVideoCapable = isVideoCapable;
		this.isPresenting = isPresenting;
		this.isDesignated = isDesignated;
		this.timeJoined = timeJoined;
		this.timeLeft = timeLeft;
		this.isModerator = isModerator;
		this.isTalking = isTalking;
		this.hasAudioFloor = hasAudioFloor;
		this.energyLevel = energyLevel;
		this.hasVoiceLevelInfo = hasVoiceLevelInfo;
		this.hasVideoFloor = hasVideoFloor;
		this.isNetworkRecoding = isNetworkRecoding;
	}

	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public boolean equals(Object o)
	{
		// Any object that is not a participant, null included, is unequal; a matching id is enough
		// in every branch below.
		if (o instanceof ParticipantListItemData)
		{
			ParticipantListItemData data = (ParticipantListItemData) o;
			if (data.sipNumber != null && sipNumber != null)
			{
				// When both sides have a SIP number and a JID, either identifier may match; if
				// either side lacks a JID, a matching name is accepted in place of the JID.
				if (data.xmppJid != null && xmppJid != null)
				{
					return id == data.id || equals(sipNumber, data.sipNumber) || equals(xmppJid, data.xmppJid);
				}
				else
				{
					return id == data.id || equals(data.sipNumber, sipNumber) || equals(data.name, name);
				}
			}
			// Reached when either side lacks a SIP number; since two null JIDs count as a match,
			// two items without JIDs are equal here even with different ids and names.
			return id == data.id || equals(data.xmppJid, xmppJid) || equals(data.name, name);
		}
		return false;
	}

	/**
	 * Compares every field except isPresenterCapable, isVideoCapable, timeLeft, isModerator,
	 * hasVideoFloor and isNetworkRecoding; unlike equals, it requires the exact same class and an
	 * equal id.
	 */
	public boolean equalsFull(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		ParticipantListItemData data = (ParticipantListItemData) o;

		if (id != data.id)
		{
			return false;
		}
		if (isCallCapable != data.isCallCapable)
		{
			return false;
		}
		if (isPresenting != data.isPresenting)
		{
			return false;
		}
		if (isDesignated != data.isDesignated)
		{
			return false;
		}
		if (isMuted != data.isMuted)
		{
			return false;
		}
		if (isRecording != data.isRecording)
		{
			return false;
		}
		if (timeJoined != data.timeJoined)
		{
			return false;
		}
		if (energyLevel != data.energyLevel)
		{
			return false;
		}
		if (hasVoiceLevelInfo != data.hasVoiceLevelInfo)
		{
			return false;
		}
		if (isTalking != data.isTalking)
		{
			return false;
		}
		if (hasAudioFloor != data.hasAudioFloor)
		{
			return false;
		}
		// Null-aware check: a null SIP number matches only another null.
		if (sipNumber != null ? !sipNumber.equals(data.sipNumber) : data.sipNumber != null)
		{
			return false;
		}
		if (!name.equals(data.name))
		{
			return false;
		}
		if (xmppJid != null ? !xmppJid.equals(data.xmppJid) : data.xmppJid != null)
		{
			return false;
		}

		return label != null ? label.equals(data.label) : data.label == null;

	}

	/**
	 * Two nulls match, one null against a non-null never does, and two non-null strings are
	 * compared with String.equals.
	 */
	private boolean equals(@Nullable String s1, @Nullable String s2)
	{
		return s1 == null && s2 == null || s1 != null && s2 != null && s1.equals(s2);
	}

	/**
	 * Constant, because equals can match on any one of id, SIP number, JID or name alone,
	 * so no single identifier can contribute without splitting items that equals joins.
	 */
	@Override
	public int hashCode()
	{
		return 0;
	}

}
