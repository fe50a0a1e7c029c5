/*
 * Helpers for SsmController that read a response stream into a string, parse the JSON array of
 * messages and pick the message with the highest ID.
 */
package com.lanvino.common.controller.ssm;

import android.support.annotation.NonNull;

import com.lanvino.common.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsmUtils {
    private static final String TAG = "SsmUtils";

    static String convertStreamToString(@NonNull InputStream inputStream) {
        // The "\\A" delimiter makes the whole stream one token. An empty stream yields "".
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Expects a JSON array of objects with messageId and contentURL. A JSON error stops parsing
     * but keeps the entries already read, and the result is never null.
     */
    static List<SsmMessage> parseJson(@NonNull String json) {
        List<SsmMessage> ssmMessageList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int index = 0, size = jsonArray.length(); index < size; ++index) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(index);
                int messageId = jsonObject.getInt("messageId");
                String contentUrl = jsonObject.getString("contentURL");
                ssmMessageList.add(new SsmMessage(messageId, contentUrl));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing JSON response for SSM.", e);
        }

        return ssmMessageList;
    }

    /**
     * The strict comparison makes the first of equal IDs win. The list must be non-empty, which
     * resolveCurrentMessageId checks first.
     */
    static SsmMessage findMessageWithHighestId(@NonNull List<SsmMessage> ssmMessageList) {
        int highestMessageId = Integer.MIN_VALUE;
        int indexOfMessageWithHighestId = 0;
        for (int index = 0; index < ssmMessageList.size(); ++index) {
            if (ssmMessageList.get(index).getMessageId() > highestMessageId) {
                highestMessageId = ssmMessageList.get(index).getMessageId();
                indexOfMessageWithHighestId = index;
            }
        }

        return ssmMessageList.get(indexOfMessageWithHighestId);
    }
}
