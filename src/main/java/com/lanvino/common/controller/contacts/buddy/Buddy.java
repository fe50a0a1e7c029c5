package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.datatypes.IBundable;
import com.lanvino.common.uireusable.datatypes.ICommunityIcon;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.common.util.BitmapUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Base for a contact in the buddy list. Names are kept non-null by the package setters, and every
 * presence change is pushed to subscribers of the presence observer.
 */
public abstract class Buddy
        implements IndexedItem, IdentifiableDataItem, IdentifiableChipEntry, IBundable, IPersonListItem, ICommunityIcon {

    private String mAddress = "";
    private String mDisplayName = "";
    private String mFirstName = "";
    private String mLastName = "";
    private BuddyPresence mPresence = new BuddyPresence(EPresenceStatus.Unknown, "");
    private Bitmap mImage, mCircleImage;
    /**
     * A BehaviorSubject replays its latest value, so a late subscriber at once gets the current
     * presence.
     */
    private BehaviorSubject<BuddyPresence> presenceSubject = BehaviorSubject.create();

    public Buddy() {
        // Seeds the subject so the first subscriber gets Unknown, not nothing.
        presenceSubject.onNext(mPresence);
    }
    public Observable<BuddyPresence> getPresenceObserver() {
        return presenceSubject;
    }

    public final void setImAddress(String imAddress) {
        mAddress = imAddress;
    }

    public final String getImAddress() {
        return mAddress;
    }

    /**
     * Unlike the name setters, this stores null as given.
     */
    public void setDisplayName(String newDisplayName) {
        mDisplayName = newDisplayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    final void setFirstName(String newFN) {
        mFirstName = newFN == null ? "" : newFN;
    }

    public String getFirstName() {
        return mFirstName;
    }

    final void setLastName(String newLN) {
        mLastName = newLN == null ? "" : newLN;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * A null presence is stored, and subscribers get an Unknown presence in its place, as the
     * subject cannot carry null; the getters below check for null for this reason.
     */
    public void setPresence(BuddyPresence presenceObject) {
        mPresence = presenceObject;
        presenceSubject.onNext(mPresence != null ? mPresence : new BuddyPresence(EPresenceStatus.Unknown, ""));
    }

    public final BuddyPresence getPresence() {
        return mPresence;
    }

    /**
     * Icon to be used to show buddy presence
     * @see EPresenceStatus#getIcon(android.content.Context)
     * @param context Context to get drawable from
     * @return Drawable which can be set to show presence
     */
    public Drawable getPresenceIcon(@NonNull Context context) {
        return getPresence() != null && getPresence().getStatus() != null ? getPresence().getStatus().getIcon(context) : null;
    }

    /**
     * Avatar
     */
    public Bitmap getAvatarIcon() {
        return mImage;
    }

    /**
     * Small presence note next to buddy name
     * @param context Context to get some localized strings
     */
    public String getNote(@NonNull Context context) {
        return getPresence() != null ? getPresence().getPresenceNote(context) : "";
    }

    /**
     * Return indexed letter for a buddy.
     * It is based on contacts settings - first or last name first.
     * @return Char which will be used as a index letter
     */
    @Override public char getIndexLetter() {
        char c;
        // The sort order is read from global settings on every call, so a settings change is seen
        // at once.
        if(ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) {
            // An empty name gives ' ' as the index letter, which is not a letter and so is not
            // upper-cased.
            c = !TextUtils.isEmpty(getLastName()) ? getLastName().charAt(0) : ' ';
        } else {
            c = !TextUtils.isEmpty(getFirstName()) ? getFirstName().charAt(0) : ' ';
        }

        // Only letters are upper-cased; digits and symbols come back as they are, e.g. "7ed" gives
        // '7'.
        if(Character.isLetter(c)) {
            c = Character.toUpperCase(c);
        }
        return c;
    }


    /**
     * Supposed to be the latest avatar, already loaded into memory for use in UI.
     */
    @Nullable
    @Override public Bitmap getPreloadedBitmap(Context context) {
        return getAvatarIcon();
    }

    @NonNull @Override public String getUniqueIdentifier() {
        return BuddyKeyUtils.getNewBuddyKey(this);
    }

    @Nullable @Override public Uri getAvatarUri() {
        return null;
    }

    /**
     * The circle crop is built lazily from the current avatar and cached until the next setAvatar.
     */
    public Bitmap getCircleImage() {
        if(mImage == null) {
            return null;
        }
        if(mCircleImage == null) {
            mCircleImage = BitmapUtils.INSTANCE.cropToCircle(mImage);
        }
        return mCircleImage;
    }

    public void setAvatar(Bitmap avatar) {
        mImage = avatar;
        // the cached circle image belongs to the previous avatar
        mCircleImage = null;
    }

    public boolean isOnline() {
        return getPresence() != null && getPresence().isStatusOnline();
    }
}
