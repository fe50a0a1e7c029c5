/*
 * Declares what a contact list screen needs from its provider beyond plain item access. That
 * covers listeners told of added, removed or updated items, filtering by availability or by text,
 * alphabet index data, checks for deleting and for IM, and a key for sending an IM.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.buddy.BuddyAvailability;

import java.util.ArrayList;

public interface IContactActionDataProvider<DataType> extends ISimpleDataProvider<DataType>, ISimpleActionDataProvider {

    void attachWeakListenerV2(@NonNull IExtraFilterableDataProviderListener listener);

    void detachWeakListenerV2(@NonNull IExtraFilterableDataProviderListener listener);

    void filterDataProvider(BuddyAvailability availability);

    void filterDataProvider(CharSequence query);

	boolean canDeleteActiveItem(int position);

	String[] getAlphabetStrings();

	ArrayList<Integer> getAlphabetPositions();

	Integer getErrorDataString();

	void initializeLoadingData();

	boolean checkIMAvailableForContact(int pos);

	@NonNull
	String makeKeyForSendIm(int ActivePostion);
}
