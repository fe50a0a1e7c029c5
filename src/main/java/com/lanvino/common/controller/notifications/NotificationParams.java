/*
 * A plain holder filled field by field. Its public fields start at Java's defaults (0, null,
 * false) and carry no checks. A notification kind can be written to a Parcel by ordinal, and data
 * holds content specific to the kind, such as a CallNotification, so readers must cast it
 * according to type.
 */
package com.lanvino.common.controller.notifications;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a posted notification is made of; NotificationHelper fills it and the notification classes
 * build from it.
 */
public class NotificationParams {

	/**
	 * The kinds of notification. Parcelable so a kind can travel in the dismiss intent.
	 */
	public enum ENotificationType implements Parcelable {
		Ongoing,
		Call,
		IncomingCall,
		IncomingCallSilent,
		IncomingCallWithoutHeadsUp,
		IncomingCallSilentWithoutHeadsUp,
		MissedCall,
		VoiceMail,
		UnreadIM,
		UnreadSMS,
		RemoteDebug,
		XmppSubscRequest,
		RemoteSync,
		CallReminder,
		FileTransfer,
		FileTransferMultiple,
		ChatRoom,
		Mention;

		public static final Creator<ENotificationType> CREATOR = new Creator<ENotificationType>() {
			@Override
			public ENotificationType createFromParcel(Parcel in) {
				// Reads the ordinal that writeToParcel wrote. An int outside 0 to 17 throws
				// ArrayIndexOutOfBoundsException, and reordering or inserting constants changes
				// which kind an ordinal names.
				return values()[in.readInt()];
			}

			@Override
			public ENotificationType[] newArray(int size) {
				return new ENotificationType[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the ordinal is written; MissedCall, for example, goes out as 6.
			dest.writeInt(ordinal());
		}
	}

	/**
	 * The call an incoming-call notification is for.
	 */
	public static class CallNotification {
		public final String remoteUri;
		public final String remoteDisplayName;
		public final int callId;
		public final int accountId;

		/**
		 * All four fields are final, so the call's identity cannot change once the notification is
		 * built.
		 */
		public CallNotification(String remoteUri, String remoteDisplayName, int callId, int accountId) {
			this.remoteUri = remoteUri;
			this.remoteDisplayName = remoteDisplayName;
			this.callId = callId;
			this.accountId = accountId;
		}
	}

	public int notificationID;
	public int iconResId;
	public String tickerText;
	public String contentTitle;
	public String contentText;
	public String secondaryText;
	public int count;
	public String intentAction;
	public ENotificationType type;
	public boolean soundVibration;
	public int priority;
	public Bitmap avatar;
	public int flags;
	public String channelId;
	public long now;
	/** The conversation (or chat room) a message notification opens. */
	public long imConversationId;
	/** Data of the kind, e.g. {@link CallNotification} for incoming calls. */
	public Object data;
}
