/*
 * Turns an incoming push payload, given as an Android Bundle or a Firebase RemoteMessage, into one
 * ParsedPushMessage that holds top-level routing fields and a nested PushMessageData.
 * parseFromRemoteMessage copies the message's string map into a Bundle and hands it to
 * parseFromBundle. That method reads structured keys, or, when one of several human-readable keys
 * is present, pulls the event and caller out of English text instead. getType maps the event
 * string to an int type constant, and toBundle writes the fields back out, either nested under
 * "data" or flattened. Both classes are Parcelable, so each one's parcel read and write orders
 * must stay in step.
 */
package com.lanvino.common.controller.push_old;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Map;

/**
 * Fields are public and mutable; data is null on a fresh instance, so readers such as getCaller
 * and toBundle check it for null before use.
 */
public final class ParsedPushMessage implements Parcelable {

    /**
     * Values returned by getType; each is matched from one or more event strings there, and
     * TYPE_UNKNOWN covers every other event, including a null one.
     */
    public static final int TYPE_LEGACY_INVITE = 0;
    public static final int TYPE_PUBLIC_PUSH_INVITE = 1;
    public static final int TYPE_NOTIFY = 2;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_MISSED = 4;
    public static final int TYPE_SERVICE_ERROR = 5;
    public static final int TYPE_KEEP_ALIVE = 6;
    public static final int TYPE_PUBLIC_PUSH_TEST = 7;
    public static final int TYPE_SUBSCRIPTION_STATUS = 8;
    public static final int TYPE_UNKNOWN = -1;

    /**
     * SOURCE retention means the annotation is dropped at compile time; it only marks in source
     * that an int holds one of the TYPE_ constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PushMessageType {}

    /**
     * Both paths of parseFromBundle set this, the English-text path through
     * parseEnglishPushMessage and the structured path directly.
     */
    public PushMessageData           data;
    /**
     * With these empty defaults, an instance from create() has getType return TYPE_UNKNOWN, and
     * its empty priority makes isHighPriority false.
     */
    public String           event         = "";
    public String           accountUUID   = "";
    public String           priority      = "";
    /**
     * JSON names are given for the two fields whose names differ from the Java names; the same
     * snake_case keys are used in Bundles.
     */
    @JsonProperty("registration_ids") public String[] registrationIds;
    @JsonProperty("time_to_live") public int          timeToLive;
    public String tunnelURL = "";
    public String cpcData = "";

    /**
     * Returns an instance with every default: null data, empty strings, null registrationIds and
     * zero timeToLive.
     */
    public static @NonNull ParsedPushMessage create() {
        return new ParsedPushMessage();
    }

    /**
     * Parses push message bundle. Method accepts either flat structured data coming from notification payload or
     * hierarchical/nested data from a data message. For notification it expects to have keys("Incoming call" - legacy invite,
     * "Message" - Message, etc) plus possible extra "data" key which holds push data
     *
     * For data message data is expected to be coming as { "data": {}, other key/value pairs}
     *
     * @param bundle bundle with data key/value pairs
     * @return parsed message, empty one if bundle is null
     */
    public static @NonNull ParsedPushMessage parseFromBundle(@Nullable Bundle bundle) {
        if (bundle == null) {
            return create();
        }
        ParsedPushMessage pushMessage = new ParsedPushMessage();
        // Missing keys fall back to empty strings, except priority, which defaults to "high", so a
        // payload without it counts as high priority in isHighPriority.
        pushMessage.event = bundle.getString("event", "");
        pushMessage.accountUUID = bundle.getString("accountUUID", "");
        pushMessage.priority = bundle.getString("priority", "high");
        pushMessage.registrationIds = bundle.getStringArray("registration_ids");
        pushMessage.tunnelURL = bundle.getString("tunnelURL", "");
        pushMessage.cpcData = bundle.getString("cpc", "");

        // time_to_live may arrive as a String (always so via parseFromRemoteMessage) or as an int
        // (as toBundle writes it). getString returns the "" default for a non-String value,
        // parseInt then fails and leaves ttl at 0, and the getInt fallback picks up the int. For
        // example, an int 60 yields "" and then 60 from getInt, while the string "60" is parsed
        // directly. A string "0" or a non-numeric one also falls through to getInt, which returns
        // 0 for a String value.
        String ttlStr = bundle.getString("time_to_live", "");
        int ttl = 0;
        try {
            ttl = Integer.parseInt(ttlStr);
        } catch (NumberFormatException e) {}
        if (ttl == 0) {
            ttl = bundle.getInt("time_to_live", 0);
        }

        pushMessage.timeToLive = ttl;

        // Keys are checked in array order and the first one present wins; only its value is
        // parsed, as English text, and all the structured data keys are then ignored.
        String rawMessage = "";
        String[] rawMessageKeys = {"Incoming call", "Call", "Missed call", "Missed Call", "Notify", "Message", "IM"};
        for(String key : rawMessageKeys) {
            if (bundle.containsKey(key)) {
                rawMessage = key;
                break;
            }
        }

        if (!TextUtils.isEmpty(rawMessage)) {
            // A key present with a null or non-String value yields "Unknown", which matches no
            // phrase in parseEnglishPushMessage, so event and caller both become "Unknown".
            parseEnglishPushMessage(String.valueOf(bundle.getString(rawMessage, "Unknown")), pushMessage);
        } else {
            // A data message nests its fields under "data"; without that key the fields are read
            // from the top-level bundle itself, so a flat payload such as one from toBundle(true)
            // is also accepted.
            Bundle dataBundle = bundle.getBundle("data");
            if (dataBundle == null) {
                dataBundle = bundle;
            }
            // The counts default to "0", so getNewMessages and getOldMessages read 0 when the keys
            // are absent.
            PushMessageData pmd = PushMessageData.create();
            pmd.newMessageCount = dataBundle.getString("newMessageCount", "0");
            pmd.oldMessageCount = dataBundle.getString("oldMessageCount", "0");

            // Each pair of lookups accepts two alternative key names; the first is used unless it
            // is missing or empty, so messageId "" with id "42" gives sessionId "42".
            String id = dataBundle.getString("messageId", "");
            if (TextUtils.isEmpty(id)) {
                id = dataBundle.getString("id", "");
            }
            pmd.sessionId = id;

            String threadId = dataBundle.getString("threadId", "");
            if (!TextUtils.isEmpty(threadId)) {
                pmd.threadId = threadId;
            }


            pmd.caller = dataBundle.getString("caller", "");
            if (TextUtils.isEmpty(pmd.caller)) {
                pmd.caller = dataBundle.getString("fromUser", "");
            }


            pmd.callee = dataBundle.getString("callee", "");
            if (TextUtils.isEmpty(pmd.callee)) {
                pmd.callee = dataBundle.getString("toUser", "");
            }


            // A missing contentType defaults to text/plain, the same value the English path sets
            // for messages.
            pmd.contentType = dataBundle.getString("contentType", "text/plain");

            String messageContent = dataBundle.getString("messageContent", "");
            if (TextUtils.isEmpty(messageContent)) {
                messageContent = dataBundle.getString("contents", "");
            }

            pmd.contents = messageContent;

            pmd.sendTime = dataBundle.getString("sendTime", "");
            pmd.errorCode = dataBundle.getString("errorCode", "");
            pmd.errorText = dataBundle.getString("errorText", "");
            pmd.errorContext = dataBundle.getString("errorContext", "");
            pmd.servingClusterUrl = dataBundle.getString("servingClusterURL", "");
            // Read from the lowercase key "messagetype"; Bundle keys are case-sensitive.
            pmd.messageType = dataBundle.getString("messagetype", "");
            pmd.testPushId = dataBundle.getString("testPushID", "");

            pmd.statusCode = dataBundle.getString("statusCode", "");
            pmd.statusText = dataBundle.getString("statusText", "");

            pushMessage.data = pmd;
        }

        return pushMessage;
    }

    /**
     * Every RemoteMessage value is copied as a String, so parseFromBundle sees time_to_live as a
     * string and finds no nested "data" Bundle, which makes it read the keys from the top level.
     */
    public static @NonNull ParsedPushMessage parseFromRemoteMessage(@Nullable RemoteMessage remoteMessage) {
        if (remoteMessage == null || remoteMessage.getData() == null) {
            return ParsedPushMessage.create();
        }
        Map<String, String> data = remoteMessage.getData();
        // Sized to the map so the Bundle need not grow while copying.
        Bundle extras = new Bundle(data.size());
        for(Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        return parseFromBundle(extras);
    }

    /**
     * Derives event and caller from a display string such as "IM from Alice hello there". Each row
     * of EVENT_STRINGS holds a long phrase, a short phrase and the event name it yields. Rows are
     * checked without stopping, so a later matching row overrides an earlier one. "Missed Call
     * from Bob" first matches "Call from" in the invite row; the missed row then recomputes clear
     * from source as "Bob " and sets gcmMissed.
     */
    private static void parseEnglishPushMessage(@NonNull String source, @NonNull ParsedPushMessage model) {
        final String[][] EVENT_STRINGS = {
                {"Incoming call from", "Call from", "gcmInvite"},
                {"Incoming message from", "IM from", "gcmMessage"},
                {"Incoming notify from", "Notify from", "gcmNotify"},
                {"Missed call from", "Missed Call from", "gcmMissed"},
        };

        String clear = source;
        String event = "Unknown";
        for(String[] eventStrings : EVENT_STRINGS) {
            String searchStr = eventStrings[0];
            String searchStr2 = eventStrings[1];

            if (source.contains(searchStr) || source.contains(searchStr2)) {
                // Both phrase variants are removed because either may be present. clear gets a
                // trailing space so the ' ' search below finds a cut point even after a bare name,
                // as in "Call from Bob" becoming "Bob ".
                clear = source.replace(searchStr, "").replace(searchStr2, "").trim();
                clear += " ";
                event = eventStrings[2];
            }
        }

        // indexOf receives a char code here. Tracing "IM from Alice hello there": clear is "Alice
        // hello there ", its first space is at index 5, and body becomes "hello there".
        int matchPosition;
        if (clear.contains("(") && clear.contains(")")) {
            matchPosition = 41; // ')'
        } else {
            matchPosition = 32; // ' '
        }
        String body = "";
        // When no phrase matched, clear still equals source, body stays "", and the whole source
        // becomes the caller. With parentheses, "IM from Alice (100) hi" gives clear "Alice (100)
        // hi ", body "hi" and caller "Alice (100)".
        if (!clear.equals(source)) {
            body = clear.substring(clear.indexOf(matchPosition) + 1).trim();//cut caller and assign it to call body
        }
        // The caller is what remains of clear once body is removed; an empty body leaves clear
        // unchanged, so "Call from Bob" gives clear "Bob ", an empty body and caller "Bob".
        String caller = clear.replace(body, "").trim();

        // Reuses existing data so fields already set on the model survive; parseFromBundle calls
        // this on a fresh instance whose data is null, so there a new one is created.
        model.data = model.data == null ? PushMessageData.create() : model.data;
        model.event = event;
        model.data.caller = caller;

        // Only message events carry the text into contents; for calls, notifies and missed calls
        // the text after the caller is dropped.
        if (event.equals("gcmMessage")) {
            model.data.contents = body;
            model.data.contentType = "text/plain";
        }
    }

    public ParsedPushMessage() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
     * field requires changing both, or later fields are read from the wrong positions.
     */
    public ParsedPushMessage(@NonNull Parcel in) {
        data = in.readParcelable(PushMessageData.class.getClassLoader());
        event = in.readString();
        accountUUID = in.readString();
        priority = in.readString();
        registrationIds = in.createStringArray();
        timeToLive = in.readInt();
        tunnelURL = in.readString();
        cpcData = in.readString();
    }

    /**
     * packCompletePayload true merges the data fields into the top level, matching the flat layout
     * parseFromBundle falls back to; false nests them under "data", as in a data message.
     * time_to_live is written as an int, which parseFromBundle recovers through its getInt
     * fallback.
     */
    public @NonNull Bundle toBundle(boolean packCompletePayload) {
        Bundle b = new Bundle();
        b.putString("event", event);
        b.putString("accountUUID", accountUUID);
        b.putString("priority", priority);
        b.putStringArray("registration_ids", registrationIds);
        b.putInt("time_to_live", timeToLive);
        b.putString("tunnelURL", tunnelURL);
        b.putString("cpc", cpcData);

        Bundle data = new Bundle();
        // A null data is written as a fresh PushMessageData, so every data key is present with its
        // empty default.
        PushMessageData pmd = this.data == null ? PushMessageData.create() : this.data;

        data.putString("newMessageCount", pmd.newMessageCount);
        data.putString("oldMessageCount", pmd.oldMessageCount);
        data.putString("sessionId", pmd.sessionId);
        data.putString("threadId", pmd.threadId);
        data.putString("caller", pmd.caller);
        data.putString("callee", pmd.callee);
        data.putString("contentType", pmd.contentType);
        data.putString("contents", pmd.contents);
        data.putString("sendTime", pmd.sendTime);
        data.putString("errorCode", pmd.errorCode);
        data.putString("errorText", pmd.errorText);
        data.putString("servingClusterURL", pmd.servingClusterUrl);
        data.putString("messageType", pmd.messageType);
        data.putString("testPushID", pmd.testPushId);
        data.putString("statusCode", pmd.statusCode);
        data.putString("statusText", pmd.statusText);

        if (packCompletePayload) {
            b.putAll(data);
        } else {
            b.putBundle("data", data);
        }
        return b;
    }

    /**
     * Returns "Unknown" when there is no data or the caller is null or empty; getCallee follows
     * the same rule.
     */
    public @NonNull String getCaller() {
        return data != null && !TextUtils.isEmpty(data.caller) ? String.valueOf(data.caller) : "Unknown";
    }

    public @NonNull String getCallee() {
        return data != null && !TextUtils.isEmpty(data.callee) ? data.callee : "Unknown";
    }

    /**
     * The comparison is case-insensitive, so "HIGH" also counts; an empty or null priority is not
     * high.
     */
    public boolean isHighPriority() {
        return "high".equalsIgnoreCase(priority);
    }

    public @PushMessageType int getType() {
        // String.valueOf turns a null event into "null", which falls to the default case;
        // switching on a null String directly would throw NullPointerException. Several event
        // names share one type, such as gcmMissed and cancel, which both give TYPE_MISSED.
        switch (String.valueOf(event)) {
            case "gcmInvite":
                return TYPE_LEGACY_INVITE;

            case "tunnelInvite": return TYPE_PUBLIC_PUSH_INVITE;
            case "tunnelNotify":
            case "gcmNotify": return TYPE_NOTIFY;
            case "xmppIm":
            case "gcmMessage":
            case "tunnelMessage": return TYPE_MESSAGE;
            case "gcmMissed":
            case "cancel": return TYPE_MISSED;
            case "serviceError": return TYPE_SERVICE_ERROR;
            case "pushKeepAlive": return TYPE_KEEP_ALIVE;
            case "tunnelTest": return TYPE_PUBLIC_PUSH_TEST;
            case "subscriptionStatus": return TYPE_SUBSCRIPTION_STATUS;
            default: return TYPE_UNKNOWN;
        }
    }

    @Override
    public String toString() {
        return "ParsedPushMessage{" +
                "data=" + data +
                ", event='" + event + '\'' +
                ", accountUUID='" + accountUUID + '\'' +
                ", priority='" + priority + '\'' +
                ", registrationIds=" + Arrays.toString(registrationIds) +
                ", timeToLive=" + timeToLive +
                ", tunnelURL='" + tunnelURL + '\'' +
                ", cpcData='" + cpcData + '\'' +
                '}';
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable records data's class so the Parcel constructor can rebuild it with
     * PushMessageData's class loader; a null data is written as null and read back as null.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeString(event);
        dest.writeString(accountUUID);
        dest.writeString(priority);
        dest.writeStringArray(registrationIds);
        dest.writeInt(timeToLive);
        dest.writeString(tunnelURL);
        dest.writeString(cpcData);
    }

    /**
     * Required by the Parcelable contract; Android looks up this static field by name to recreate
     * instances.
     */
    public static final Creator<ParsedPushMessage> CREATOR = new Creator<ParsedPushMessage>() {
        @Override
        public ParsedPushMessage createFromParcel(@NonNull Parcel in) {
            return new ParsedPushMessage(in);
        }

        @Override
        public ParsedPushMessage[] newArray(int size) {
            return new ParsedPushMessage[size];
        }
    };

    /**
     * Holds the payload fields, all as Strings, including the counts that getNewMessages and
     * getOldMessages convert on demand.
     */
    public static final class PushMessageData implements Parcelable {

        public PushMessageData() {}

        /**
         * Must read the fields in the same order writeToParcel writes them; errorContext is not
         * among them, so it keeps its "" default after unparceling.
         */
        public PushMessageData(@NonNull Parcel in) {
            newMessageCount = in.readString();
            oldMessageCount = in.readString();
            sessionId = in.readString();
            threadId = in.readString();
            caller = in.readString();
            callee = in.readString();
            contentType = in.readString();
            contents = in.readString();
            sendTime = in.readString();
            errorCode = in.readString();
            errorText = in.readString();
            servingClusterUrl = in.readString();
            messageType = in.readString();
            testPushId = in.readString();
            statusCode = in.readString();
            statusText = in.readString();
        }

        public String newMessageCount  = "";
        public String oldMessageCount  = "";
        /**
         * Serialized to JSON as "id", the same name as the fallback key that parseFromBundle
         * accepts.
         */
        @JsonProperty("id")              public String sessionId        = "";
        public String caller           = "";
        public String callee           = "";
        public String contentType      = "";
        public String contents         = "";
        public String sendTime         = "";
        public String errorCode        = "";
        public String errorText        = "";
        public String errorContext     = "";
        public String servingClusterUrl  = "";
        public String messageType = "";
        public String testPushId = "";
        public String threadId = "";
        public String statusCode = "";
        public String statusText = "";

        public static @NonNull PushMessageData create() {
            return new PushMessageData();
        }

        /**
         * Returns 0 when the count is null, empty or not a decimal integer, such as "abc" or
         * "1.5"; "+3" parses as 3, since parseInt accepts a leading sign.
         */
        public int getNewMessages() {
            int result = 0;
            try {
                result = Integer.parseInt(newMessageCount);
            } catch (NumberFormatException ex) {
                result = 0;
            }
            return result;
        }

        /**
         * Same conversion as getNewMessages, applied to oldMessageCount.
         */
        public int getOldMessages() {
            int result = 0;
            try {
                result = Integer.parseInt(oldMessageCount);
            } catch (NumberFormatException ex) {
                result = 0;
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here defines the parcel layout that the Parcel constructor reads back.
         */
        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(newMessageCount);
            dest.writeString(oldMessageCount);
            dest.writeString(sessionId);
            dest.writeString(threadId);
            dest.writeString(caller);
            dest.writeString(callee);
            dest.writeString(contentType);
            dest.writeString(contents);
            dest.writeString(sendTime);
            dest.writeString(errorCode);
            dest.writeString(errorText);
            dest.writeString(servingClusterUrl);
            dest.writeString(messageType);
            dest.writeString(testPushId);
            dest.writeString(statusCode);
            dest.writeString(statusText);
        }

        /**
         * Used by readParcelable in ParsedPushMessage's Parcel constructor to rebuild the nested
         * data.
         */
        public static final Creator<PushMessageData> CREATOR = new Creator<PushMessageData>() {
            @Override
            public PushMessageData createFromParcel(@NonNull Parcel in) {
                return new PushMessageData(in);
            }

            @Override
            public PushMessageData[] newArray(int size) {
                return new PushMessageData[size];
            }
        };

        /**
         * Lists the same fields that writeToParcel writes, so caller and contents appear in full
         * in the output.
         */
        @Override
        public String toString() {
            return "PushMessageData{" +
                    "newMessageCount='" + newMessageCount + '\'' +
                    ", oldMessageCount='" + oldMessageCount + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", threadId='" + threadId + '\'' +
                    ", caller='" + caller + '\'' +
                    ", callee='" + callee + '\'' +
                    ", contentType='" + contentType + '\'' +
                    ", contents='" + contents + '\'' +
                    ", sendTime='" + sendTime + '\'' +
                    ", errorCode='" + errorCode + '\'' +
                    ", errorText='" + errorText + '\'' +
                    ", servingClusterUrl='" + servingClusterUrl + '\'' +
                    ", messageType='" + messageType + '\'' +
                    ", testPushID='" + testPushId + '\'' +
                    ", statusCode='" + statusCode + '\'' +
                    ", statusText='" + statusText + '\'' +
                    '}';
        }
    }
}
