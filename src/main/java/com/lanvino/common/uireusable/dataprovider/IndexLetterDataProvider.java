/*
 * Supplies index letters for a contact list's fast-scroll indexer. It queries the same contacts as
 * the full contact list, using the same ShowAllContacts selection and the sort order from
 * ContactDataProvider. Each cursor row becomes an IndexedItem whose letter is computed from the
 * display name when asked. The filtered set is always an empty cursor.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.modules.BriaGraph;

public class IndexLetterDataProvider extends AbstractFilterableCursorDataProvider<IndexedItem> {
	
	public IndexLetterDataProvider(Context context) {
		super(context);
	}

	@NonNull
	@Override
	protected IndexedItem constructDataObject(@NonNull final Cursor dataCursor, int position) {
		// The name is copied out of the row, so the returned item no longer depends on where the
		// cursor moves later.
		dataCursor.moveToPosition(position);
		final String displayName = dataCursor.getString(ContactQueries.AllContacts.Companion.getDISPLAY_NAME());
		final String fullName = displayName != null ? displayName : "";

		return new IndexedItem() {
			@Override
			public char getIndexLetter() {
				// When sorting by last name, the letter after the first space is used if one
				// exists; otherwise the first character. An empty or null name gives ' ', as for
				// buddies.
				char indexLetter = '\0';
				// The sort setting is read on every call. Example: with last-name sort, john smith
				// gives S, and with any other sort it gives J. For Ann followed by a trailing
				// space, nothing follows the space, so the result falls back to A.
				if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName && fullName.contains(" ") && (fullName.indexOf(" ") + 1) < fullName.length() ) {
					indexLetter = fullName.charAt(fullName.indexOf(" ") + 1);
				} else {
					indexLetter = !fullName.isEmpty() ? fullName.charAt(0) : ' ';
				}
				
				// Only letters are upper-cased; digits, symbols and the space placeholder come
				// back unchanged.
				if (Character.isLetter(indexLetter)) {
					return Character.toUpperCase(indexLetter);
				}
				
				return indexLetter;
			}
		};
	}
	
	@SuppressLint("Recycle")
	@NonNull
	@Override
	protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver) {
		Uri contactsURI = ContactQueries.AllContacts.Companion.getCONTENT_URI();
		String projection[] = ContactQueries.AllContacts.Companion.getPROJECTION();
		String selection = BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowAllContacts) ? ContactQueries.AllContacts.Companion.getSELECTION_NO_GROUP() : ContactQueries.AllContacts.Companion.getSELECTION();
		String orderBy = ContactDataProvider.getSortOrderQuery();
		Cursor cursor = null;
		try {
			// Any exception from the query is swallowed and leaves cursor null, so the empty
			// fallback below is used.
			cursor = contentResolver.query(contactsURI, projection, selection, null, orderBy);
		} catch (Exception e) {
		}
		if (cursor == null) {
			// An empty cursor with the same projection spares callers from handling null.
			cursor = new MatrixCursor(projection);
		}
		return cursor;
	}

	@NonNull
	@Override
	protected Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query) {
		// Filtering produces no index entries: the result is an empty cursor with the contacts
		// projection.
		return new MatrixCursor(ContactQueries.AllContacts.Companion.getPROJECTION(), 1);
	}
}
