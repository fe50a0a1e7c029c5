/*
 * Holds one received command text unchanged; the content is set once in the constructor and only
 * read afterwards.
 */
package com.lanvino.common.controller.remotedebug;

/**
 * One command text received from the help-desk console.
 */
public class RemoteDebugMessage {

    private final String mContent;

    public RemoteDebugMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
