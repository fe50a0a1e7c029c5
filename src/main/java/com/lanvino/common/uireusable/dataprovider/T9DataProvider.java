/*
 * Builds a smart-dial (T9) search list that merges device contacts, XMPP buddies that carry vCard
 * phone numbers, and softphone addresses from ContactsDB into one MatrixCursor. Two caches feed
 * the search: a contacts cursor that is re-queried on a background thread whenever the contacts
 * observable fires, and a sorted buddy list that is rebuilt when the buddy list changes.
 * filterData strips whitespace from digit-only queries; provideFilteredDataSet then adds contact
 * rows, interleaved buddies, leftover buddies and leftover softphone contacts, in that order. It
 * records highlight positions in the matcher, and constructDataObject turns each row back into a
 * T9ListItem. clean() must be called to dispose the subscription, detach the observer and close
 * the cursor.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyConversion;
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.kotlin.ListUtils;
import com.lanvino.common.util.t9.SmartDialMatchPosition;
import com.lanvino.common.util.t9.SmartDialNameMatcher;
import com.lanvino.common.util.t9.T9ListItem;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("squid:MaximumInheritanceDepth")
public class T9DataProvider extends AbstractFilterableCursorDataProvider<T9ListItem> {
    //region - Constants


    private static final String TAG = "T9DataProvider";
    /**
     * Soft cap on result rows: it is checked only between additions, so one contact with several
     * softphone addresses can push the count past 40.
     */
    private static final int RESULT_LIMIT = 40;

    /**
     * Value for numberType of softphone addresses
     */
    public static final int SOFTPHONE_TYPE = -1;
    /**
     * Value for numberType when phone contact contains SIP Address instead of typical phone number
     */
    public static final int SIP_ADDRESS_TYPE = -2;
    //endregion

    //region - Fields
    @Nullable
    private Cursor mContactsCursor;
    @NonNull
    private Set<String> mContactIds = new HashSet<>(); // Used to identify contacts that exist already in contacts cursor
    /**
     * Replaced on every filtered query and exposed through getSmartDialNameMatcher, so callers
     * read the highlight positions of the latest search; set to null by clean().
     */
    private SmartDialNameMatcher mSmartDialNameMatcher;
    @Nullable
    private Disposable mContactsObserverDisposable;
    @NonNull
    private ContactsDB mContactsDB;
    //endregion



    //region - Public methods

    public T9DataProvider(@NonNull Context context, ContactsDB contactsDB) {
        super(context);
        mContactsDB = contactsDB;
        // throttleFirst lets only the first contacts change in each one-second window trigger a
        // re-query, and it runs on the io scheduler; an error is only logged, and it ends the Rx
        // subscription.
        mContactsObserverDisposable =
                BriaGraph.INSTANCE.getContactsApi().getObservable()
                        .subscribeOn(Schedulers.io())
                        .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(
                                contactsUri -> updateContactsCursor(), // onNext()
                                throwable -> Log.d(TAG, "Error: " + throwable.getMessage()) // onError()
                        );

        // Buddy list updates rebuild the cached buddy list through mIBuddyCtrlObserver; clean()
        // detaches it again.
        BriaGraph.INSTANCE.getXmppBuddies().getObservable().attachWeakObserver(mIBuddyCtrlObserver);
    }

    /**
     * Synchronized with provideFilteredDataSet on the same instance, so a re-query from the io
     * thread cannot close the cursor while a search is iterating it.
     */
    private synchronized void updateContactsCursor() {
        closeContactsCursor();
        if (mContentResolver != null) {
            mContactsCursor =
                    mContentResolver.query(ContactQueries.T9Query.Companion.getURI(),
                            ContactQueries.T9Query.Companion.getPROJECTION(),
                            ContactQueries.T9Query.Companion.getSELECTION(),
                            ContactQueries.T9Query.Companion.getSELECTION_ARGS(),
                            ContactQueries.T9Query.Companion.getSORT_ORDER()
                    );
        }
        // With no ContentResolver the cursor stays null and the id set becomes empty, so the later
        // softphone lookup by ids gets an empty set.
        mContactIds = extractIds(mContactsCursor);
    }

    private synchronized void closeContactsCursor() {
        if (mContactsCursor != null) {
            mContactsCursor.close();
            mContactsCursor = null;
        }
    }

    /**
     * Lazily queries on first use; later calls reuse the same cursor until a contacts change
     * replaces it.
     */
    private synchronized Cursor getContactsCursor() {
        if (mContactsCursor == null) {
            updateContactsCursor();
        }
        return mContactsCursor;
    }

    //Xmpp contacts with numbers management
    @Nullable
    private List<XmppBuddy> mXmppBuddiesWithNumbers;

    /**
     * Lazy like the contacts cursor; the list is rebuilt only on a buddy list update.
     */
    private synchronized List<XmppBuddy> getXmppBuddiesWithNumbers() {
        if (mXmppBuddiesWithNumbers == null) {
            updateXmppBuddiesWithNumbers();
        }
        return mXmppBuddiesWithNumbers;
    }

    private synchronized void updateXmppBuddiesWithNumbers() {
        //extract all Xmpp contacts with numbers
        ArrayList<XmppBuddy> xmppBuddiesWithNumbers = null;
        Iterable<? extends Buddy> allBuddies = BriaGraph.INSTANCE.getXmppBuddies().getAllBuddies();
        if (allBuddies != null) {
            xmppBuddiesWithNumbers = new ArrayList<>();
            for (Buddy buddy : allBuddies) {
                // Assumes every buddy from the XMPP source is an XmppBuddy; any other type would
                // throw ClassCastException here.
                XmppBuddy xmppBuddy = (XmppBuddy) buddy;
                if (!TextUtils.isEmpty(xmppBuddy.getDisplayName())
                        && xmppBuddy.getVCard() != null
                        && !xmppBuddy.getVCard().getPhoneList().isEmpty()) {
                    xmppBuddiesWithNumbers.add(xmppBuddy);
                }
            }
            xmppBuddiesWithNumbers.trimToSize();
            // Buddies are pre-sorted with the shared buddy comparator, so they are offered to the
            // search in that order.
            Collections.sort(xmppBuddiesWithNumbers, BriaGraph.INSTANCE.getBuddyComparator());
        }
        // Never left null after an update: a null buddy source yields an empty list.
        mXmppBuddiesWithNumbers = xmppBuddiesWithNumbers == null ? new ArrayList<XmppBuddy>() : xmppBuddiesWithNumbers;
    }

    /**
     * Only list updates matter here; presence changes leave the cached list untouched.
     */
    @NonNull
    private XmppBuddies.IObserver mIBuddyCtrlObserver = new XmppBuddies.IObserver() {
        @Override
        public void onBuddyPresenceChanged(XmppBuddy aBuddy) {
        }

        @Override
        public void onBuddyListUpdated() {
            updateXmppBuddiesWithNumbers();
        }
    };

    @Override
    protected synchronized @NonNull T9ListItem constructDataObject(
            @NonNull final Cursor cursor, final int position) {
        // An out-of-range position yields an empty item instead of a cursor exception.
        if (position < 0 || position >= cursor.getCount()) {
            return T9ListItem.createBuilder().build();
        }

        cursor.moveToPosition(position);
        // Reads columns by the RESULT_* indices, which must line up with the column order written
        // by the two addRow overloads.
        return T9ListItem.createBuilder()
                .setContactId(cursor.getString(ContactQueries.T9Query.Companion.getRESULT_CONTACT_ID()))
                .setDisplayName(cursor.getString(ContactQueries.T9Query.Companion.getRESULT_DISPLAY_NAME()))
                .setImageUri(cursor.getString(ContactQueries.T9Query.Companion.getRESULT_PHOTO_URI()))
                .setImageBytes(cursor.getBlob(ContactQueries.T9Query.Companion.getRESULT_PHOTO_BYTES()))
                .setMatchType(cursor.getInt(ContactQueries.T9Query.Companion.getRESULT_MATCH_TYPE()))
                .setNumber(cursor.getString(ContactQueries.T9Query.Companion.getRESULT_PHONE_NUMBER()))
                .setNumberType(cursor.getInt(ContactQueries.T9Query.Companion.getRESULT_PHONE_NUMBER_TYPE()))
                .build();
    }

    @Override
    protected @NonNull Cursor provideFullDataSet(@NonNull final ContentResolver contentResolver) {
        // With no filter the list is an empty cursor; the capacity of 1 only sizes the initial
        // buffer.
        return new MatrixCursor(ContactQueries.T9Query.Companion.getRESULT_PROJECTION(), 1);
    }

    /**
     * @param contentResolver - Instance of ContentResolver to get data
     * @param filter          - Additional filter
     * @return Cursor with filtered data
     */
    @SuppressLint("UseSparseArrays")
    @Override
    protected synchronized @NonNull Cursor provideFilteredDataSet(
            @NonNull final ContentResolver contentResolver, @NonNull final String filter) {
        /**Store IDs of Softphone contacts*/
        final Map<String, List<String>> softphoneIds = mContactsDB.getIdSoftphonePairForQuery(filter);
        /**To mark each contact from softphoneIds as processed*/
        Map<String, Boolean> processed = new HashMap<>();
        // Every id whose softphone matches the filter starts unprocessed; ids still false after
        // the cursor and buddy passes are added at the end.
        for (Map.Entry<String, List<String>> entry : softphoneIds.entrySet()) {
            processed.put(entry.getKey(), false);
        }

        // One iterator is shared by the interleaved and trailing buddy passes, so each buddy is
        // examined at most once per search.
        Iterator<XmppBuddy> xmppBuddiesIterator = getXmppBuddiesWithNumbers().iterator();

        //region Try to search contacts
        MatrixCursor result = null;
        int resultsCount = 0;
        // A new matcher is created for each query, so match positions from an earlier filter are
        // not carried over. Buddies and softphones are matched with it even when the contacts
        // cursor is empty.
        mSmartDialNameMatcher = new SmartDialNameMatcher(filter);
        try {
            Cursor contactsCursor = getContactsCursor();
            // The cached cursor is reused across searches, so moveToFirst rewinds it; an empty
            // cursor skips straight to the buddy pass with result still null.
            if (contactsCursor != null && contactsCursor.moveToFirst()) {
                result = new MatrixCursor(ContactQueries.T9Query.Companion.getRESULT_PROJECTION(),
                        Math.min(RESULT_LIMIT, contactsCursor.getCount()));
                /**for search by softphones entries*/
                Map<String, List<String>> softphoneIdsForAddresses = mContactsDB.getIdSoftphonePairForIds(mContactIds);
                do {
                    String contactId = nonNullString(contactsCursor.getString(ContactQueries.T9Query.Companion.getCONTACT_ID()));
                    List<String> softphones = softphoneIds.get(contactId);
                    String name = nonNullString(contactsCursor.getString(ContactQueries.T9Query.Companion.getDISPLAY_NAME()));
                    String number = nonNullString(contactsCursor.getString(ContactQueries.T9Query.Companion.getPHONE_NUMBER()));
                    String photoUri = nonNullString(contactsCursor.getString(ContactQueries.T9Query.Companion.getPHOTO_URI()));
                    // Rows whose mimetype is a SIP address report SIP_ADDRESS_TYPE in place of the
                    // phone-type column.
                    int numberType = "vnd.android.cursor.item/sip_address".equals(nonNullString(contactsCursor.getString(ContactQueries.T9Query.Companion.getMIMETYPE()))) ?
                            SIP_ADDRESS_TYPE
                            : contactsCursor.getInt(ContactQueries.T9Query.Companion.getPHONE_NUMBER_TYPE());

                    final boolean matchesName = mSmartDialNameMatcher.matchesName(name);
                    final SmartDialMatchPosition matchesNumber = mSmartDialNameMatcher.matchesNumber(number);
                    final boolean isNumberVisibleInList = matchesNumber != null;
                    final boolean isSoftphoneVisibleInList = softphones != null;

                    // The cursor can hold several rows per contact, one per number; a name match
                    // adds one row for each of them, but the contact's softphone addresses only
                    // once.
                    if (matchesName) {
                        final int matchType = ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_NAME();
                        mSmartDialNameMatcher.getSmartDialMatchPositions()
                                .put(contactId, mSmartDialNameMatcher.getMatchPositions());
                        addRow(result, contactId, name, number, photoUri, matchType, numberType);
                        resultsCount++;
                        List<String> addressList = softphoneIdsForAddresses.get(contactId);
                        // softphoneIdsForAddresses covers every contact in the cursor regardless
                        // of the filter, so a name match lists all its addresses; marking the id
                        // true also stops the softphone branch and the final pass from adding it
                        // again.
                        if (addressList != null && !Boolean.TRUE.equals(processed.get(contactId))) {
                            processed.put(contactId, true);
                            for (final String address : addressList) {
                                addRow(result, contactId, name, address, photoUri, matchType, SOFTPHONE_TYPE);
                                resultsCount++;
                            }
                        }
                    }
                    // softphones is non-null only when a softphone of this contact matched the
                    // filter; the whole filter length is highlighted, key contactId_softphone.
                    if (isSoftphoneVisibleInList) {
                        if (!processed.get(contactId)) {
                            final int matchType = ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_SOFTPHONE();
                            processed.put(contactId, true);
                            for (final String softphone : softphones) {
                                addRow(result, contactId, name, softphone, photoUri, matchType,
                                        SOFTPHONE_TYPE);
                                resultsCount++;
                                mSmartDialNameMatcher.getSmartDialMatchPositions()
                                        .put(contactId + "_" + softphone, Collections.singletonList(
                                                new SmartDialMatchPosition(0, filter.length())));
                            }
                        }
                    }
                    // Skipped on a name match because the name row already shows this number;
                    // highlight key is contactId_number.
                    if (isNumberVisibleInList && !matchesName) {
                        addRow(result, contactId, name, number, photoUri,
                                ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_NUMBER(), numberType);
                        resultsCount++;
                        mSmartDialNameMatcher.getSmartDialMatchPositions()
                                .put(contactId + "_" + number, Collections.singletonList(matchesNumber));
                    }

                    // One buddy is checked per contact row, so buddies interleave with contacts
                    // rather than being merged by sort order.
                    if (xmppBuddiesIterator.hasNext()) {
                        resultsCount = processXmppBuddy(result, xmppBuddiesIterator.next(), resultsCount);
                    }

                    // The limit is tested once per contact row, after all its rows were added; for
                    // example with 39 rows, a contact adding 3 more ends at 42.
                    if (!contactsCursor.moveToNext() || resultsCount >= RESULT_LIMIT) {
                        break;
                    }

                } while (true);
            }
        } catch (Exception e) {
            // An exception keeps the rows already added, or leaves result null when it happened
            // before creation.
            Log.e(TAG, "Contacts exception " + e.getMessage());
        }
        //endregion

        if (result == null) {
            // Reached when the contacts cursor was null, empty or failed before any row was built.
            result = new MatrixCursor(ContactQueries.T9Query.Companion.getRESULT_PROJECTION(), RESULT_LIMIT);
        }

        //region Process the remaining Xmpp buddies in Buddies service
        while (resultsCount < RESULT_LIMIT && xmppBuddiesIterator.hasNext()) {
            resultsCount = processXmppBuddy(result, xmppBuddiesIterator.next(), resultsCount);
        }
        //endregion

        // Softphone contacts that were not processed earlier
        Set<Map.Entry<String, Boolean>> entrySet = processed.entrySet();
        // Softphone matches whose contact was not shown yet, for example because the loop stopped
        // early; HashMap order decides which are kept when the limit is reached.
        for (Map.Entry<String, Boolean> entry : entrySet) {
            if (resultsCount >= RESULT_LIMIT) {
                break;
            }

            if (entry.getValue()) {
                continue;
            }

            String id = entry.getKey();
            try {
                // Column 0 is read as the display name and column 1 as the photo URI of the
                // contact row.
                try (Cursor cursor = ContactDataProvider.getContactRow(id, mContentResolver)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        // Only the first matching softphone of such a contact is listed; a failure
                        // here is caught and logged per contact.
                        String softphone = softphoneIds.get(id).get(0);
                        addRow(result, id, name, softphone,
                                cursor.getString(1),
                                ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_SOFTPHONE(), SOFTPHONE_TYPE);
                        resultsCount++;
                        mSmartDialNameMatcher.getSmartDialMatchPositions()
                                .put(id + "_" + softphone, Collections.singletonList(new SmartDialMatchPosition(0, filter.length())));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while gathering data for a Softphone contact", e);
            }
        }

        return result;
    }

    @Override
    public void filterData(@NonNull final CharSequence constraint) {
        CharSequence sanitizedQuery = constraint;
        // An empty constraint is passed through unchanged so the base class can show the full data
        // set.
        if (!TextUtils.isEmpty(constraint)) {
            sanitizedQuery = sanitizeQuery(constraint.toString());
        }
        super.filterData(sanitizedQuery);
    }

    /**
     * Column order must match RESULT_PROJECTION: id, name, number, photo URI, number type, photo
     * bytes, match type; contact rows carry a URI and null bytes.
     */
    private static void addRow(MatrixCursor aCursor, String aID, String aDisplayName, String aPhoneNumber, String aPhoneImgUri, int aMatchType, int aNumberType) {
        aCursor.newRow()
                .add(aID)
                .add(aDisplayName)
                .add(aPhoneNumber)
                .add(aPhoneImgUri)
                .add(aNumberType)
                .add(null)
                .add(aMatchType);
    }

    /**
     * Buddy rows carry PNG bytes and an empty photo URI, since their photo comes from the vCard
     * rather than the contacts provider.
     */
    private static void addRow(MatrixCursor aCursor, String aID, String aDisplayName, String aPhoneNumber, byte[] aPhotoBytes, int aMatchType, int aNumberType) {
        aCursor.newRow()
                .add(aID)
                .add(aDisplayName)
                .add(aPhoneNumber)
                .add("")
                .add(aNumberType)
                .add(aPhotoBytes)
                .add(aMatchType);
    }

    /**
     * A null cursor gives an empty set; duplicate ids from multi-number contacts collapse into one
     * entry.
     */
    @NonNull
    private static Set<String> extractIds(@Nullable Cursor contactsCursor) {
        if (contactsCursor == null) {
            return new HashSet<>();
        }

        final Set<String> result = new HashSet<>(contactsCursor.getCount());
        // The position is saved and restored so that collecting ids does not move the cursor.
        final int startPosition = contactsCursor.getPosition();
        if (contactsCursor.moveToFirst()) {
            do {
                result.add(contactsCursor.getString(ContactQueries.T9Query.Companion.getCONTACT_ID()));
            } while (contactsCursor.moveToNext());
        }
        contactsCursor.moveToPosition(startPosition);
        return result;
    }

    @Nullable
    public SmartDialNameMatcher getSmartDialNameMatcher() {
        return mSmartDialNameMatcher;
    }

    @Override
    public void clean() {
        super.clean();
        if (mContactsObserverDisposable != null) {
            mContactsObserverDisposable.dispose();
        }
        BriaGraph.INSTANCE.getXmppBuddies().getObservable().detachObserver(mIBuddyCtrlObserver);
        closeContactsCursor();
        if (mSmartDialNameMatcher != null) {
            mSmartDialNameMatcher.getSmartDialMatchPositions().clear();
            mSmartDialNameMatcher = null;
        }
    }
    //endregion


    //region - Private methods

    private static String sanitizeQuery(@NonNull String query) {
        // Digit-only input loses its whitespace, so "555 12" becomes "55512"; input such as "ab c"
        // or only spaces is returned as it was given.
        final String sanitizedQuery = query.replaceAll("\\s", "");
        if (sanitizedQuery.isEmpty() || !TextUtils.isDigitsOnly(sanitizedQuery)) {
            return query;
        }

        return sanitizedQuery;

    }

    /**
     * Adds a row to a dataset if this Buddy contains matches the current filter
     *
     * @param result    The resulting cursor containing T9 search results
     * @param buddy     Buddy object used to search for filter matches
     * @param rowsCount Current amount of rows in the result
     * @return The new amount of rows in the result
     */
    private int processXmppBuddy(@NonNull MatrixCursor result, @Nullable XmppBuddy buddy, int rowsCount) {
        // A null buddy adds nothing and returns the count unchanged.
        if (buddy == null) {
            return rowsCount;
        }

        final String contactId = buddy.getUniqueIdentifier();
        final String name = buddy.getDisplayName();
        byte[] photo = getBuddyPhotoAsBytes(buddy);
        List<VCardPhoneNumber> phoneList = buddy.getVCard().getPhoneList();

        // if names don't match, filter phone numbers and the softphone in the VCard
        if (mSmartDialNameMatcher.matchesName(name)) {
            // On a name match every vCard number is listed; each row stores the name highlight
            // under the plain buddy id, overwriting the same key.
            for (VCardPhoneNumber phoneNumber : phoneList) {
                String number = phoneNumber.number;
                // The first listed phone type is used, with Cell when the number has no types.
                VCardPhoneNumber.Type firstNumberType = ListUtils.firstOrNull(phoneNumber.phoneTypes);
                if (firstNumberType == null) {
                    firstNumberType = VCardPhoneNumber.Type.Cell;
                }
                addRow(result, contactId, name, number, photo, ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_NAME(),
                        encodeVCardNumberType(firstNumberType));
                rowsCount++;
                mSmartDialNameMatcher.getSmartDialMatchPositions()
                        .put(contactId, mSmartDialNameMatcher.getMatchPositions());
            }
        } else {
            // Each number that contains the filter gets its own row, highlighted under
            // buddyId_number.
            for (final VCardPhoneNumber phoneNumber : phoneList) {
                final SmartDialMatchPosition matchPosition =
                        mSmartDialNameMatcher.matchesNumber(phoneNumber.number);
                if (matchPosition != null) {
                    String number = phoneNumber.number;
                    VCardPhoneNumber.Type firstNumberType = ListUtils.firstOrNull(phoneNumber.phoneTypes);
                    if (firstNumberType == null) {
                        firstNumberType = VCardPhoneNumber.Type.Cell;
                    }
                    addRow(result, contactId, name, number, photo, ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_NUMBER(),
                            encodeVCardNumberType(firstNumberType));
                    rowsCount++;
                    mSmartDialNameMatcher.getSmartDialMatchPositions()
                            .put(contactId + "_" + phoneNumber.number, Collections.singletonList(matchPosition));
                }
            }
            // The vCard softphone is checked only when the name did not match.
            final SmartDialMatchPosition matchPosition =
                    mSmartDialNameMatcher.matchesSoftphone(buddy.getVCard().getSoftphone());
            if (matchPosition != null) {
                addRow(result, contactId, name, buddy.getVCard().getSoftphone(), photo,
                        ContactQueries.T9Query.Companion.getMATCH_TYPE_BY_SOFTPHONE(), SOFTPHONE_TYPE);
                rowsCount++;
                mSmartDialNameMatcher.getSmartDialMatchPositions()
                        .put(contactId + "_" + buddy.getVCard().getSoftphone(), Collections.singletonList(matchPosition));
            }
        }

        return rowsCount;
    }

    /**
     * Used to encode phoneNumberType when adding XMPP contacts to regular contacts data set
     *
     * @param type phone type to encode
     * @return encoded type
     */
    private static int encodeVCardNumberType(@NonNull VCardPhoneNumber.Type type) {
        // Ordinal 0 becomes -1000 and ordinal 3 becomes -997, so encoded values stay apart from
        // SOFTPHONE_TYPE and SIP_ADDRESS_TYPE while the enum has fewer than 998 constants.
        return type.ordinal() - 1000;
    }

    /**
     * @param encodedVCardNumberType type encoded by encodeVCardNumberType
     * @return type of {@link VCardPhoneNumber} based on its encoded type
     */
    public static VCardPhoneNumber.Type decodeVCardNumberType(int encodedVCardNumberType) {
        // Inverse of encodeVCardNumberType: -997 maps back to index 3; any value not produced by
        // the encoder can fall outside the array and throw.
        return VCardPhoneNumber.Type.values()[encodedVCardNumberType + 1000];
    }

    /**
     * Converts the buddy photo for the blob column; without a photo the row gets null bytes.
     */
    private static byte[] getBuddyPhotoAsBytes(@NonNull XmppBuddy buddy) {
        Bitmap photo = BuddyConversion.getPhoto(buddy);
        if (photo == null) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    @NonNull
    private static String nonNullString(@Nullable String string) {
        // Lets cursor columns that hold null be passed to the matcher and stored as empty strings.
        return string == null ? "" : string;
    }
    //endregion
}
