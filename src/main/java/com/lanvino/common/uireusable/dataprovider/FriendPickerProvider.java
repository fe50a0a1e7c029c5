package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;
import com.lanvino.common.modules.BriaGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * List provider of friends from the contact module, limited to online friends unless the
 * availability is All.
 */
public class FriendPickerProvider extends AbstractFilterableListDataProvider<GenbandFriendDataObject> {
	private BuddyAvailability mAvailability = BuddyAvailability.All;
	
	@NonNull
	@Override
	protected List<GenbandFriendDataObject> provideFullDataSet() {
		List<GenbandFriendDataObject> friendList;
		if (mAvailability == BuddyAvailability.All) {
			friendList = showAllFriends();
		} else {
			friendList = showOnlineFriends();
		}
		return friendList;
	}

	@NonNull
	@Override
	protected List<GenbandFriendDataObject> provideFilteredDataSet(
			@NonNull List<GenbandFriendDataObject> dataSet,
			@NonNull String query) {
		// A friend matches when every query token is a prefix of at least one of its name tokens,
		// for example "jo sm" matches "John Smith".
		List<GenbandFriendDataObject> resultDataSet = new ArrayList<>();
		for (GenbandFriendDataObject friend: dataSet) {
			List<String> nameTokens = getNameTokens(friend);
			List<String> queryTokens = getQueryTokens(query);

			// Does every query token have any associated name token with which it matches?
			boolean matches = true;
			for (String queryToken: queryTokens) {
				boolean foundMatch = false;

				for (String nameToken: nameTokens) {
					if (nameToken.startsWith(queryToken)) {
						foundMatch = true;
						break;
					}
				}

				if (!foundMatch) {
					matches = false;
					break;
				}
			}

			if (matches) {
				resultDataSet.add(friend);
			}
		}
		return resultDataSet;
	}

	/**
	 * @param friend A non-null friend object from which to extract "tokens" to match against the query
	 * @return Returns a list of words from the first name and last name. All letters are lowercase.
	 *
	 */
	@NonNull
	private List<String> getNameTokens(@NonNull GenbandFriendDataObject friend) {
		// Null first or last names throw here.
		String firstName = friend.getFirstName().toLowerCase();
		String lastName = friend.getLastName().toLowerCase();
		// Leading whitespace gives an empty first token, and an empty empty-string token is a
		// prefix of any query token.
		String[] names = firstName.split("\\s+");
		String[] surnames = lastName.split("\\s+");
		List<String> tokens = new ArrayList<>();
		tokens.addAll(Arrays.asList(names));
		tokens.addAll(Arrays.asList(surnames));
		return tokens;
	}

	/**
	 * @param query A non-null string with the query search.
	 * @return Returns a modified list of query tokens to use in matching. The result of this
	 * method must be the same every time it is called for the same string.
	 */
	@NonNull
	private List<String> getQueryTokens(@NonNull String query) {
		query = query.toLowerCase();
		String[] tokens = query.split("\\s+");
		return new ArrayList<>(Arrays.asList(tokens));
	}

	/**
	 * Takes effect on the next full data load.
	 */
	public void setAvailabilityQuery(BuddyAvailability value) {
		this.mAvailability = value;
	}
	
	private List<GenbandFriendDataObject> showAllFriends() {
		return BriaGraph.INSTANCE.getGenbandContactModule().getFriendList();
	}
	
	private List<GenbandFriendDataObject> showOnlineFriends() {
		return BriaGraph.INSTANCE.getGenbandContactModule().getFriendList(BuddyAvailability.Online);
	}

}
