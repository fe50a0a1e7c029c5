/*
 * Holds the Parcelable records the importing and exporting apps pass in Bundles, plus two import
 * helpers. Each record writes its fields to a Parcel in a fixed order and reads them back in the
 * same order through its private Parcel constructor, which its CREATOR calls, so both apps must
 * agree on that order. DiscoverResponse carries the session key. GetSettingsResponse is the v1
 * settings entry with a string array value, and GetSettingsResponse_new is the current entry with
 * a single string value.
 */
package com.lanvino.common.controller.migrate;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.common.util.Log;

import java.util.UUID;

/**
 * What the importing and the exporting app send each other, and helpers of the import.
 */
public class MigrateUtil {
    private static final String TAG = "MigrateUtil";

    /** A new id for one import session; responses must echo it. */
    public static String generateSessionId() {
        // A random UUID string of 36 characters with hyphens; MigrateExport also uses it for the
        // session key.
        return UUID.randomUUID().toString();
    }

    /** The version code of the installed package, or 0 when it is not installed. */
    public static int getVersionNumber(PackageManager packageManager, String packageName) {
        try {
            // Flags 0 request no extra package data; only versionCode is read.
            return packageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getVersionNumber - package not found: " + packageName);
            // Any package name the PackageManager does not find yields 0.
            return 0;
        }
    }

    /** The answer to a discover request: the key every later request of the session carries. */
    public static class DiscoverResponse implements Parcelable {
        public String sessionKey;

        public DiscoverResponse(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        private DiscoverResponse(Parcel in) {
            // Reads the one field writeToParcel wrote.
            sessionKey = in.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sessionKey);
        }

        /**
         * Parcelable requires this static CREATOR field; it rebuilds the record when the receiving
         * app reads it out of the Bundle.
         */
        public static final Creator<DiscoverResponse> CREATOR = new Creator<DiscoverResponse>() {
            @Override
            public DiscoverResponse createFromParcel(Parcel in) {
                return new DiscoverResponse(in);
            }

            @Override
            public DiscoverResponse[] newArray(int size) {
                // Lets the framework build typed arrays of the record.
                return new DiscoverResponse[size];
            }
        };
    }

    /** One setting in the v1 format: its name, its v1 type id (null when the app lacks it) and its serialized value. */
    public static class GetSettingsResponse implements Parcelable {
        public String setting;
        public String type;
        /**
         * May be null: writeStringArray writes a null array as length -1, and createStringArray
         * reads that back as null.
         */
        public String[] value;

        public GetSettingsResponse(String setting, String type, String[] value) {
            this.setting = setting;
            this.type = type;
            this.value = value;
        }

        private GetSettingsResponse(Parcel in) {
            // Reads setting, type and value in the order writeToParcel writes them; changing one
            // side alone shifts every field.
            setting = in.readString();
            type = in.readString();
            value = in.createStringArray();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(setting);
            dest.writeString(type);
            dest.writeStringArray(value);
        }

        public static final Creator<GetSettingsResponse> CREATOR = new Creator<GetSettingsResponse>() {
            @Override
            public GetSettingsResponse createFromParcel(Parcel in) {
                return new GetSettingsResponse(in);
            }

            @Override
            public GetSettingsResponse[] newArray(int size) {
                return new GetSettingsResponse[size];
            }
        };
    }

    /** One setting in the current format: its name, its type id (null when the app lacks it) and its serialized value. */
    public static class GetSettingsResponse_new implements Parcelable {
        public String setting;
        public String type;
        /**
         * A single serialized string, as AbstractSettingValue.serialize produces it in
         * MigrateExport.
         */
        public String value;

        public GetSettingsResponse_new(String setting, String type, String value) {
            this.setting = setting;
            this.type = type;
            this.value = value;
        }

        private GetSettingsResponse_new(Parcel in) {
            // Same order as writeToParcel below: setting, type, value.
            setting = in.readString();
            type = in.readString();
            value = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(setting);
            dest.writeString(type);
            dest.writeString(value);
        }

        public static final Creator<GetSettingsResponse_new> CREATOR = new Creator<GetSettingsResponse_new>() {
            @Override
            public GetSettingsResponse_new createFromParcel(Parcel in) {
                return new GetSettingsResponse_new(in);
            }

            @Override
            public GetSettingsResponse_new[] newArray(int size) {
                return new GetSettingsResponse_new[size];
            }
        };
    }
}
