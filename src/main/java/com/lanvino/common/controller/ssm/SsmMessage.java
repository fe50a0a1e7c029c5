/*
 * An immutable value that pairs a message id with the address of its content. It is
 * package-private, so only code in the ssm package can build or read it.
 */
package com.lanvino.common.controller.ssm;

/**
 * One server message: its id and the URL of its content.
 */
class SsmMessage {

    private final int mMessageId;
    private final String mContentUrl;

    SsmMessage(int messageId, String contentUrl) {
        mMessageId = messageId;
        mContentUrl = contentUrl;
    }

    int getMessageId() {
        return mMessageId;
    }

    String getContentUrl() {
        return mContentUrl;
    }
}
