// Stand-in for com.google.android.gms.iid.InstanceID of Google Play services (play-services-iid),
// which no registry here serves. There is no instance-ID server: the device makes the token itself,
// from random bytes drawn once per authorized entity and scope and kept in the app's preferences,
// so the same entity and scope get the same token until the app's data is cleared.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private static InstanceID sInstance;

    private final SharedPreferences mPrefs;
    private final SecureRandom mRandom = new SecureRandom();

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /** Instance ID (made on first use) and a random part of its own, joined by ':'. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            // The token is made on the device and never fails here; the library's getToken asks a
            // server, blocks, and can throw IOException.
            token = id() + ":" + randomPart(32);
            mPrefs.edit().putString(key, token).apply();
        }
        return token;
    }

    private String id() {
        String id = mPrefs.getString("id", null);
        if (id == null) {
            id = randomPart(8);
            mPrefs.edit().putString("id", id).apply();
        }
        return id;
    }

    private String randomPart(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
