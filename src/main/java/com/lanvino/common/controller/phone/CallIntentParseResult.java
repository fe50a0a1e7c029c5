/*
 * Parses a call intent once, in the constructor, into final fields that the getters return. A
 * malformed intent throws IllegalArgumentException instead of producing a result.
 */
package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Validator;

/**
 * What a call intent asks for. Its data is a call URI such as "tel:+16045551234",
 * "sip:alice@example.com", "callto://1234" or "cpctel:1234?dial": the part before '?' is the
 * number (null when empty), the query may hold the flags "dial" (place the call, not only show the
 * number in the dialer) and "video", and "name=..." for the name to show. The call actions
 * (CALL, CALL_PRIVILEGED, the app's own &lt;package&gt;.action.CALL and FAST_SHORTCUT_ACTION_CALL)
 * ask to place the call without the flag. EXTRA_CALL_ACCOUNT names the account to use.
 */
public class CallIntentParseResult {

    private final String mCleanNumber;
    private final String mDisplayName;
    private final String mAccountName;
    private final boolean mDialRequested;
    private final boolean mVideoRequested;

    public CallIntentParseResult(@NonNull Intent intent) {
        Uri data = intent.getData();
        // Without data there is nothing to parse, so construction fails.
        if (data == null) {
            throw new IllegalArgumentException("Call intent without data");
        }
        String part = data.getSchemeSpecificPart();
        if (part == null) {
            throw new IllegalArgumentException("Call intent without number: " + data);
        }
        String query = "";
        // Everything after the first '?' is the query. For example, "cpctel:1234?dial&video"
        // leaves part "1234" and query "dial&video", which sets both flags.
        int queryStart = part.indexOf('?');
        if (queryStart >= 0) {
            query = part.substring(queryStart + 1);
            part = part.substring(0, queryStart);
        }
        if (part.startsWith("//")) {
            part = part.substring(2);
        }
        String action = intent.getAction();
        // The call actions set dial before the query is read, and the query can only turn flags
        // on, never off.
        boolean dial = Intent.ACTION_CALL.equals(action) || Intent.ACTION_CALL_PRIVILEGED.equals(action)
                || "FAST_SHORTCUT_ACTION_CALL".equals(action)
                || (BriaGraph.application.getPackageName() + ".action.CALL").equals(action);
        boolean video = false;
        String name = "";
        // Without a query, split yields one empty string, which matches nothing.
        for (String param : query.split("&")) {
            // The flags match in any case, but "name=" is case-sensitive, and a later name
            // parameter replaces an earlier one.
            if (param.equalsIgnoreCase("dial")) {
                dial = true;
            } else if (param.equalsIgnoreCase("video")) {
                video = true;
            } else if (param.startsWith("name=")) {
                name = Uri.decode(param.substring("name=".length()));
            }
        }
        String scheme = data.getScheme();
        // A sip address is only trimmed, so letters and '@' are kept; every other scheme goes
        // through the phone number sanitizer.
        String number = "sip".equalsIgnoreCase(scheme) ? part.trim() : Validator.getSanitizedPhoneNumber(part);
        // An empty number becomes null, so callers must test getCleanNumber for null rather than
        // for empty.
        mCleanNumber = number.isEmpty() ? null : number;
        mDisplayName = name;
        // Null when the intent has no account extra.
        mAccountName = intent.getStringExtra(GlobalConstants.EXTRA_CALL_ACCOUNT);
        mDialRequested = dial;
        mVideoRequested = video;
    }

    @Nullable
    public String getCleanNumber() {
        return mCleanNumber;
    }

    @NonNull
    public String getDisplayName() {
        return mDisplayName;
    }

    @Nullable
    public String getAccountName() {
        return mAccountName;
    }

    public boolean isDialRequested() {
        return mDialRequested;
    }

    public boolean isVideoRequested() {
        return mVideoRequested;
    }
}
