/*
 * One callback per matched participant, carrying a non-null ParticipantMatch whose key says which
 * participant it answers.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.support.annotation.NonNull;

/**
 * Told, on the matcher's handler thread, what a conference participant was matched to.
 */
public interface OnParticipantMatchedListener {
    void onParticipantMatched(@NonNull ParticipantMatch match);
}
