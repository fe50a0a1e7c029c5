/*
 * Builds cursors of contact rows for a filterable list. It queries the system contacts provider
 * through a ContentResolver and copies the results into a MatrixCursor with one fixed column
 * layout, which constructDataObject then turns into ContactDataItem objects. The full data set
 * lists each contact once, with its display name split into first and last name. The filtered set
 * adds one row per matching data item and merges in softphone entries that ContactsDB returns for
 * the same query. Settings decide whether ungrouped contacts are included and whether sorting uses
 * the last-name key.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem> {
	
	private static final String TAG = "ContactDataProvider";
	
	private static final String SOFTPHONE_MIMETYPE = "";
	/**
	 * Columns read by getContactRow. The softphone-only fallback in provideFilteredDataSet reads
	 * them by index 0, 1 and 2, so their order must stay as is.
	 */
	private static final String[] CONTACT_ROW_PROJECTION = new String[]{
		ContactsContract.Data.DISPLAY_NAME,
		ContactsContract.Data.PHOTO_URI,
		ContactsContract.Data.PHOTO_ID
	};
	/**
	 * Matches a single contact by its ID, which is bound through the one selection argument.
	 */
	private static final String CONTACT_ROW_SELECTION = String.format("%s = ?", ContactsContract.Contacts._ID);

	/**
	 * Source of softphone entries per contact ID, used only while building the filtered set.
	 */
	private final ContactsDB mContactsDB;
	
	public ContactDataProvider(Context context, ContactsDB contactsDB) {
		super(context);
		
		this.mContactsDB = contactsDB;
	}

	@Nullable
	public static Cursor getContactRow(@NonNull String contactID, @Nullable ContentResolver contentResolver) {
		if (null == contentResolver) {
			return null;
		}

		return contentResolver.query(
				ContactsContract.Contacts.CONTENT_URI,
				CONTACT_ROW_PROJECTION,
				CONTACT_ROW_SELECTION,
				new String[] {contactID},
				null
		);
	}

	@NonNull
	static String getSortOrderQuery() {
		// Picks the alternative sort key when the stored sort setting maps to LastName, and the
		// primary key for any other value. IndexLetterDataProvider reuses this, so its index
		// letters follow the same order.
		return ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName ? ContactsContract.Contacts.SORT_KEY_ALTERNATIVE : ContactsContract.Contacts.SORT_KEY_PRIMARY;
	}

	@NonNull
	@Override
	protected ContactDataItem constructDataObject(@NonNull Cursor dataCursor, int position) {
		// The shared cursor is positioned first because the static overload reads whatever row is
		// current.
		dataCursor.moveToPosition(position);

		return constructDataObject(dataCursor);
	}
	
	@NonNull
	public static ContactDataItem constructDataObject(@NonNull Cursor cursor) {
		return ContactDataItem.createBuilder()
				.setId(cursor.getString(ContactQueries.FilterResult.Companion.getID()))
				.setFirstName(cursor.getString(ContactQueries.FilterResult.Companion.getFIRST_NAME()))
				.setLastName(cursor.getString(ContactQueries.FilterResult.Companion.getLAST_NAME()))
				.setQueryData(cursor.getString(ContactQueries.FilterResult.Companion.getQUERY_DATA()))
				.setQueryDataType(cursor.getString(ContactQueries.FilterResult.Companion.getQUERY_DATA_TYPE()))
				.setImageUri(cursor.getString(ContactQueries.FilterResult.Companion.getPHOTO_URI()))
				.build();
	}

	@SuppressLint("Recycle")
	@NonNull
	@Override
	protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver) {
		String[] projection = ContactQueries.AllContacts.Companion.getPROJECTION();
		// With ShowAllContacts on, the selection without the group condition is used.
		String selection = BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowAllContacts) ? ContactQueries.AllContacts.Companion.getSELECTION_NO_GROUP() : ContactQueries.AllContacts.Companion.getSELECTION();
		String sortOrder = getSortOrderQuery();

		// Starts as an empty cursor, so a null result, no rows or an exception still return a
		// cursor with the expected columns.
		MatrixCursor formattedResult = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), 1);
		try {
			Cursor queryResult = contentResolver.query(ContactQueries.AllContacts.Companion.getCONTENT_URI(), projection, selection, null, sortOrder);
			if (queryResult != null) {
				try {
					if (queryResult.moveToFirst()) {
						// Sized to the row count before copying.
						formattedResult = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), queryResult.getCount());
						do {
							String fullName = queryResult.getString(ContactQueries.AllContacts.Companion.getDISPLAY_NAME());
							String[] fullNameSplit = getNames(fullName);

							// Values are added by position and must match the FilterResult column
							// order. The data and data-type columns stay empty because the full
							// list carries names only.
							formattedResult.newRow()
									.add(queryResult.getInt(ContactQueries.AllContacts.Companion.getID()))
									.add(fullNameSplit[0])
									.add(fullNameSplit[1])
									.add("")
									.add("")
									.add(queryResult.getString(ContactQueries.AllContacts.Companion.getPHOTO_THUMBNAIL_DATA()));
						} while (queryResult.moveToNext());
					}
				} finally {
					// Closed in finally because only the copied MatrixCursor leaves this method.
					queryResult.close();
				}
			}
		} catch (Exception exception) {
			// A failing query is logged, and the method returns whatever was built so far instead
			// of throwing.
			Log.w(TAG, "Contacts exception non fatal " + exception.getMessage());
		}

		return formattedResult;
	}

	@SuppressLint("UseSparseArrays")
	@NonNull
	@Override
	protected Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull final String query) {
		String selection = BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowAllContacts) ? ContactQueries.Filter.Companion.getSELECTION_NO_GROUP() : ContactQueries.Filter.Companion.getSELECTION();
		// Each placeholder gets the query followed by %, which makes it a prefix match; for the
		// query jo, every argument is jo%.
		String[] selectionArgs = new String[]{
			String.format("%s%%", query),
			String.format("%s%%", query),
			String.format("%s%%", query),
			String.format("%s%%", query)
		};
		String sortOrder = getSortOrderQuery();
		// Softphone lists keyed by contact ID for the same query. The map ids records, per ID,
		// whether its softphones have been written yet, and every entry starts false.
		Map<String, List<String>> idSoftphones = mContactsDB.getIdSoftphonePairForQuery(query);

		Map<String, Boolean> ids = new HashMap<>();
		for (Map.Entry<String, List<String>> ce : idSoftphones.entrySet()) {
			ids.put(ce.getKey(), false);
		}

		// Stays null if the query fails or returns no rows; it is created after the loop in that
		// case, so softphone-only contacts can still be added.
		MatrixCursor formattedResult = null;
		try {
			Cursor queryResult = contentResolver.query(ContactQueries.Filter.Companion.getURI(), ContactQueries.Filter.Companion.getPROJECTION(), selection, selectionArgs, sortOrder);
			if (queryResult != null) {
				try {
					if (queryResult.moveToFirst()) {
						formattedResult = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), queryResult.getCount());
						// IDs already given a row. A structured-name row is dropped when its
						// contact already has one. Example: a phone row for contact 7 adds 7, so a
						// later name row for 7 gets null data and produces no row of its own.
						Set<String> rows = new HashSet<>();
						do {
							String id = queryResult.getString(ContactQueries.Filter.Companion.getID());
							String mimetype = queryResult.getString(ContactQueries.Filter.Companion.getMIMETYPE());
							String data;
							if (!(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && rows.contains(id))) {
								rows.add(id);
								data = queryResult.getString(ContactQueries.Filter.Companion.getDATA());
							} else {
								data = null;
							}

							// A contact's softphones are written once, at its first provider row
							// and before that row's own data; the flag in ids blocks repeats on
							// later rows.
							List<String> softphones = idSoftphones.get(id);
							if (null != softphones && !ids.get(id)) {
								for (String softphone : softphones) {
									rows.add(id);
									ids.put(id, true);
									fillRow(queryResult, formattedResult, id, SOFTPHONE_MIMETYPE, softphone);
								}
							}

							// Rows whose data was dropped above add nothing here.
							if (null != data) {
								fillRow(queryResult, formattedResult, id, mimetype, data);
							}
						} while (queryResult.moveToNext());
					}
				} finally {
					queryResult.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Contacts exception", e);
		}

		// Sized for the softphone-only contacts that may still be added below.
		if (null == formattedResult) {
			formattedResult = new MatrixCursor(ContactQueries.FilterResult.Companion.getPROJECTION(), ids.entrySet().size());
		}

		// Contacts that matched in ContactsDB but never appeared in the provider results get one
		// row here, built from a direct lookup by ID. Only the first softphone in each list is
		// used.
		for (Map.Entry<String, Boolean> ie : ids.entrySet()) {
			if (!ie.getValue()) {
				String id = ie.getKey();
				try {
					Cursor cursor = getContactRow(id, mContentResolver);
					if (null != cursor) {
						try {
							if (cursor.moveToFirst()) {
								// Read by index, relying on CONTACT_ROW_PROJECTION order: name,
								// photo URI, photo ID.
								String fullName = cursor.getString(0);
								String softphone = idSoftphones.get(id).get(0);
								String photoUri = cursor.getString(1);
								int photoId = cursor.getInt(2);
								fillRow(formattedResult, id, "", softphone, fullName, photoUri);
							}
						} finally {
							cursor.close();
						}
					}
				} catch (Exception e) {
					// A failure for one contact is logged, and the loop goes on with the rest.
					Log.e(TAG, "Contacts exception", e);
				}
			}
		}

		return formattedResult;
	}

	/**
	 * Takes the name and photo from the provider cursor's current row and delegates to the
	 * six-argument overload.
	 */
	private void fillRow(Cursor queryResult, MatrixCursor formattedResult, String id, String mimetype, String data) {
		String fullName = queryResult.getString(ContactQueries.Filter.Companion.getDISPLAY_NAME());
		String photoUri = queryResult.getString(ContactQueries.Filter.Companion.getPHOTO_URI());
		fillRow(formattedResult, id, mimetype, data, fullName, photoUri);
	}

	/**
	 * Appends one row in FilterResult column order, with the mimetype replaced by its display
	 * label.
	 */
	private void fillRow(MatrixCursor formattedResult, String id, String mimetype, String data, String fullName, String photoUri) {
		String[] fullNameSplit = getNames(fullName);
		formattedResult.newRow()
				.add(id)
				.add(fullNameSplit[0])
				.add(fullNameSplit[1])
				.add(data)
				.add(convertMimetypeForUi(mimetype))
				.add(photoUri);
	}

	@NonNull
	@Size(value = 2)
	private String[] getNames(String fullName) {
		// Splits at the first space of the trimmed name. Ann Marie Lee gives Ann and Marie Lee,
		// while a single word gives that word and an empty last name.
		String firstName = fullName.trim();
		String lastName = "";
		int spaceIdx = firstName.indexOf(" ");
		if (spaceIdx > 0) {
			lastName = firstName.substring(spaceIdx + 1);
			firstName = firstName.substring(0, spaceIdx);
		}

		return new String[]{firstName, lastName};
	}

	private String convertMimetypeForUi(String mimetype) {
		// Maps a data mimetype to the label shown in the UI; structured-name rows get an empty
		// label.
		switch (mimetype) {
			case SOFTPHONE_MIMETYPE:
				return "Softphone";
			case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
				return "Phone";
			case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
				return "Email";
			case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
				return "Sip Address";
			case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
				return "";
			default:
				// An unknown type throws in debug mode and is labelled Unknown otherwise.
				if (ClientConfig.get().isDebugMode()) {
					throw new RuntimeException("Unknown mimetype: " + mimetype);
				} else {
					return "Unknown";
				}
		}
	}
}
