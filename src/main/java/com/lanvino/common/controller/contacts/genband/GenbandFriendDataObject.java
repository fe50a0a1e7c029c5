/*
 * Holds one Genband contact entry, whether a personal address book friend, a directory entry or a
 * SIP or XMPP buddy, as a mutable bean used in person lists and chips. String fields start as
 * empty strings, and setters store whatever they are given. The display name serves both as the
 * shown text and as the sort key in compareTo. The photo is either set directly or fetched from
 * avatarUrl on a background thread. Once stored, getPhotoBitmap and getPreloadedBitmap return it.
 */
package com.lanvino.common.controller.contacts.genband;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import java.net.URL;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;

/**
 * A Genband friend (personal address book entry), directory entry or buddy shown among them. The
 * display name is the nickname, or "first last" when there is none.
 */
public class GenbandFriendDataObject implements Comparable<GenbandFriendDataObject>, IPersonListItem, IdentifiableChipEntry {

    /** ePab: personal address book (friend); eGab: global address book (directory); eSip/eXmpp: buddies. */
    public enum ContactType {
        ePab,
        eGab,
        eSip,
        eXmpp
    }

    /**
     * Defaults to ePab, so an entry whose type is never set counts as a personal address book
     * friend.
     */
    private ContactType type = ContactType.ePab;
    /**
     * Empty-string defaults mean readers see "" rather than null until a setter stores null;
     * getDisplayName still guards the names against null.
     */
    private String uniqueIdentifier = "";
    private String nickName = "";
    private String firstName = "";
    private String lastName = "";
    private String emailAddress = "";
    private String homePhoneNumber = "";
    private String mobile = "";
    private String businessPhoneNumber = "";
    private String fax = "";
    private String pager = "";
    private String softphone = "";
    private String group = "";
    private String avatarUrl = "";
    /**
     * Null until set or loaded; written both by setPhotoBitmap and by the loading thread.
     */
    private Bitmap photoBitmap;
    private BuddyPresence presence;
    /**
     * Both flags start false.
     */
    private boolean buddy;
    private boolean subscribed;

    public ContactType getType() { return type; }
    public void setType(ContactType type) { this.type = type; }

    @NonNull @Override public String getUniqueIdentifier() { return uniqueIdentifier; }
    public void setUniqueIdentifier(String uniqueIdentifier) { this.uniqueIdentifier = uniqueIdentifier; }

    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }

    @Override public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    @Override public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }

    public String getHomePhoneNumber() { return homePhoneNumber; }
    public void setHomePhoneNumber(String homePhoneNumber) { this.homePhoneNumber = homePhoneNumber; }

    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }

    public String getBusinessPhoneNumber() { return businessPhoneNumber; }
    public void setBusinessPhoneNumber(String businessPhoneNumber) { this.businessPhoneNumber = businessPhoneNumber; }

    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }

    public String getPager() { return pager; }
    public void setPager(String pager) { this.pager = pager; }

    public String getSoftphone() { return softphone; }
    public void setSoftphone(String softphone) { this.softphone = softphone; }

    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }

    public String getAvatarUrl() { return avatarUrl; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public Bitmap getPhotoBitmap() { return photoBitmap; }
    public void setPhotoBitmap(Bitmap photoBitmap) { this.photoBitmap = photoBitmap; }

    /**
     * Starts loading the avatar from its URL on a new thread when no photo is held yet; the photo
     * is there for getPhotoBitmap once the load finishes.
     */
    public void loadPhotoBitmapOnDifferentThread() {
        // Returns without network work when a photo is already held or there is no URL to fetch.
        if (photoBitmap != null || TextUtils.isEmpty(avatarUrl)) {
            return;
        }
        // Copied to a local variable so that a later setAvatarUrl does not change which address
        // this thread fetches.
        final String url = avatarUrl;
        new Thread(() -> {
            CpcHttpConnection connection = null;
            try {
                connection = Factories.getHttpClientFactory().newHttpConnection(new URL(url));
                // decodeStream returns null for data it cannot decode, in which case photoBitmap
                // keeps its earlier value.
                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                if (bitmap != null) {
                    photoBitmap = bitmap;
                }
            } catch (Exception e) {
                // A bad URL, network error or read failure is only logged at debug level; nothing
                // retries, so the photo stays unset until another call.
                Log.d("GenbandFriendDataObject", "Could not load photo from " + url + ": " + e);
            } finally {
                // Disconnects on success and on failure; connection is still null when
                // newHttpConnection threw.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "LoadPhotoThread").start();
    }

    public BuddyPresence getPresence() { return presence; }
    public void setPresence(BuddyPresence presence) { this.presence = presence; }

    public boolean isBuddy() { return buddy; }
    public void setBuddy(boolean buddy) { this.buddy = buddy; }

    public boolean isSubscribed() { return subscribed; }
    public void setSubscribed(boolean subscribed) { this.subscribed = subscribed; }

    @Override public String getDisplayName() {
        // A nickname wins, so nickname "Bob" with first name "Robert" gives "Bob"; with no
        // nickname, first "Ann" and last "" give "Ann" after trimming, and all names empty give
        // "".
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    @Nullable @Override public Uri getAvatarUri() {
        // An empty URL yields null; any other value is parsed as given.
        return TextUtils.isEmpty(avatarUrl) ? null : Uri.parse(avatarUrl);
    }

    @Nullable @Override public Bitmap getPreloadedBitmap(Context context) {
        // The context is not used; this returns the held photo, which is null until one is set or
        // a load finishes.
        return photoBitmap;
    }

    /** Ordered by display name, ignoring case. */
    @Override public int compareTo(@NonNull GenbandFriendDataObject that) {
        // Compares display names with case ignored, so "alice" and "Alice" compare as 0 even when
        // their other fields differ.
        return getDisplayName().compareToIgnoreCase(that.getDisplayName());
    }
}
