/*
 * Holds a message's id, conversation and text, fixed at construction, while progress and status
 * stay mutable and read 0 until set. The ids are boxed Longs, so they can be null.
 */
package com.lanvino.common.notification;

/**
 * A file transfer message as the file transfer notification shows it: its text, progress and
 * status (the IM status word, read through the FileTransferExtensions).
 */
public class FileTransferNotificationData {
	private final Long mId;
	private final Long mConversationId;
	private final String mText;
	private int mFileTransferProgress;
	private int mStatus;

	/**
	 * Progress and status are not taken here; set them afterwards.
	 */
	public FileTransferNotificationData(Long id, Long conversationId, String text) {
		mId = id;
		mConversationId = conversationId;
		mText = text;
	}

	public Long getId() {
		return mId;
	}

	public Long getConversationId() {
		return mConversationId;
	}

	public String getText() {
		return mText;
	}

	public int getFileTransferProgress() {
		return mFileTransferProgress;
	}

	public void setFileTransferProgress(int fileTransferProgress) {
		mFileTransferProgress = fileTransferProgress;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
}
