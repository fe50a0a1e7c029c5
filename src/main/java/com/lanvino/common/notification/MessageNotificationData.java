/*
 * Holds a message's id and text, fixed at construction; conversation, time, remote address and
 * status are set afterwards. Until then time and status read 0 and the conversation is null.
 */
package com.lanvino.common.notification;

/**
 * A message as the message notifications show it.
 */
public class MessageNotificationData {
	private final Long mId;
	private final String mText;
	/**
	 * NotificationChatRoom groups messages into rooms by this value.
	 */
	private Long mConversationId;
	private long mTime;
	private String mRemoteAddress;
	private int mStatus;

	public MessageNotificationData(Long id, String text) {
		mId = id;
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public Long getConversationId() {
		return mConversationId;
	}

	public void setConversationId(Long conversationId) {
		mConversationId = conversationId;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public void setRemoteAddress(String remoteAddress) {
		mRemoteAddress = remoteAddress;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
}
