/*
 * Converts address-book friends between several forms: the GenbandFriendDataObject used inside the
 * app, the app-wide Contact, SDK AddressBookEntry records, and SIP or XMPP buddies and buddy
 * requests. getContact does the shared field copy into Contact, and the getDataObject overload
 * that takes a Contact reads it back using the same numeric phone subtypes. AddressBookEntry
 * conversion runs both ways, and getDataObjectList maps whole SDK lists. The Buddy overload
 * dispatches on the runtime subclass.
 */
package com.lanvino.common.controller.contacts.genband;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyRequest;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.SplittedAddress;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.FriendUtils;
import com.rendator.sdk.pb.Genbandsopi.AddressBookEntry;

import java.util.ArrayList;
import java.util.List;

public class GenbandContactDataConversion {

	private final static String TAG = GenbandContactDataConversion.class.getSimpleName();

	@NonNull
	public static Contact getFriendsContact(@NonNull final GenbandFriendDataObject pFriend){
		Contact c = getContact(Contact.Type.GENBAND_FRIEND, pFriend);
		if(pFriend.isBuddy()){
			c.setPresence(pFriend.getPresence());
			c.setExtension(pFriend.getSoftphone());
		}
		return c;
	}

	@NonNull
	public static Contact getDirectoryContact(@NonNull final GenbandFriendDataObject pFriend){
		// The photo load is started before getContact, so the load is requested before setPhoto
		// reads getPhotoBitmap.
		pFriend.loadPhotoBitmapOnDifferentThread();
		return getContact(Contact.Type.GENBAND_DIRECTORY, pFriend);
	}


	// Phone sub types: -999 softphone, 1 home, 2 mobile, 3 work, 5 fax, 6 pager
	@NonNull
	private static Contact getContact(Contact.Type type, @NonNull final GenbandFriendDataObject pFriend){
		// The Contact is filled field by field. Names and the optional phones are set only when
		// they are non-empty, so empty values leave the Contact's own defaults in place.
		Contact c = new Contact(type, "");

		c.setFriendKey(pFriend.getUniqueIdentifier());

		// The softphone entry is added even when the softphone is empty; only the extension and
		// domain split is skipped in that case.
		c.getSoftphones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, pFriend.getSoftphone()));
		final String softphone = pFriend.getSoftphone();
		if(!TextUtils.isEmpty(softphone)) {
			SplittedAddress splitted = new SplittedAddress(softphone);
			c.setExtension(splitted.Address);
			c.setDomain(splitted.Domain);
		}

		c.setNickname(pFriend.getNickName());
		if(!TextUtils.isEmpty(pFriend.getDisplayName()))
			c.setDisplayName(pFriend.getDisplayName());
		if(!TextUtils.isEmpty(pFriend.getFirstName()))
			c.setFirstName(pFriend.getFirstName());
		if(!TextUtils.isEmpty(pFriend.getLastName()))
			c.setLastName(pFriend.getLastName());
		if(!TextUtils.isEmpty(pFriend.getMobile()))
			c.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, pFriend.getMobile()));
		if(!TextUtils.isEmpty(pFriend.getHomePhoneNumber()))
			c.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, pFriend.getHomePhoneNumber()));
		if(!TextUtils.isEmpty(pFriend.getBusinessPhoneNumber()))
			c.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, pFriend.getBusinessPhoneNumber()));
		if(!TextUtils.isEmpty(pFriend.getFax()))
			c.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, pFriend.getFax()));
		if(!TextUtils.isEmpty(pFriend.getPager()))
			c.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, pFriend.getPager()));
		// One email entry is always added, even when the address is empty.
		c.getEmails().add(new ContactEmailAddressData(pFriend.getEmailAddress()));
		if(!TextUtils.isEmpty(pFriend.getAvatarUrl()))
			c.setPhotoUri(pFriend.getAvatarUrl());
		c.setPhoto(pFriend.getPhotoBitmap());
		if(!TextUtils.isEmpty(pFriend.getGroup()))
			c.setFriendGroup(pFriend.getGroup());

		return c;
	}

	@NonNull
	public static GenbandFriendDataObject getDataObject(@NonNull Contact pContact) {
		GenbandFriendDataObject obj = new GenbandFriendDataObject();
		if(pContact.getType() == Contact.Type.GENBAND_FRIEND) {
			obj.setType(GenbandFriendDataObject.ContactType.ePab);
		} else if(pContact.getType() == Contact.Type.GENBAND_DIRECTORY) {
			obj.setType(GenbandFriendDataObject.ContactType.eGab);
		}

		if(pContact.getFriendKey() != null)
			obj.setUniqueIdentifier(pContact.getFriendKey());
		obj.setNickName(pContact.getNickname());
		obj.setFirstName(pContact.getFirstName());
		obj.setLastName(pContact.getLastName());
		// Only the first email is kept.
		obj.setEmailAddress((pContact.getEmails().isEmpty()) ? "" : pContact.getEmails().get(0).getEmail());
		for (final PhoneNumber phone : pContact.getPhones()) {
			// Phones with any other subtype are dropped. If two phones share a subtype, the later
			// one overwrites the earlier.
			switch(phone.getSubType()){
				case 1:
					obj.setHomePhoneNumber(phone.getNumber());
					break;
				case 2:
					obj.setMobile(phone.getNumber());
					break;
				case 3:
					obj.setBusinessPhoneNumber(phone.getNumber());
					break;
				case 5:
					obj.setFax(phone.getNumber());
					break;
				case 6:
					obj.setPager(phone.getNumber());
					break;
			}
		}

		for (final PhoneNumber phone : pContact.getSoftphones()) {
			switch(phone.getSubType()){
				// Softphones that lack SOFTPHONE_CODE are ignored. Among those that match, the
				// last one wins.
				case PhoneNumber.SOFTPHONE_CODE:
					obj.setSoftphone(phone.getNumber());
					break;
			}
		}

		obj.setPresence(pContact.getPresence());
		obj.setGroup(pContact.getFriendGroup());
		return obj;
	}

	/**
	 * Returns an empty object, never null, when buddy is null or is neither a SipBuddy nor an
	 * XmppBuddy.
	 */
	public static GenbandFriendDataObject getDataObject(Buddy buddy) {
		GenbandFriendDataObject obj = new GenbandFriendDataObject();
		if(buddy != null) {
			if(buddy instanceof SipBuddy){
				obj = GenbandContactDataConversion.getDataObject((SipBuddy) buddy);
			} else if(buddy instanceof XmppBuddy){
				obj = GenbandContactDataConversion.getDataObject((XmppBuddy) buddy);
			}
		}
		return obj;
	}

	public static GenbandFriendDataObject getDataObject(SipBuddy buddy) {
		GenbandFriendDataObject obj = new GenbandFriendDataObject();
		// The IM address fills both softphone and nickname. The buddy is marked subscribed, and a
		// null avatar leaves the object's photo untouched.
		obj.setType(GenbandFriendDataObject.ContactType.eSip);
		obj.setUniqueIdentifier(buddy.getUniqueIdentifier());
		obj.setBuddy(true);
		obj.setFirstName(buddy.getFirstName());
		obj.setLastName(buddy.getLastName());
		obj.setSoftphone(buddy.getImAddress());
		obj.setPresence( buddy.getPresence() );
		obj.setSubscribed(true);
		obj.setNickName( buddy.getImAddress() );

		if(buddy.getAvatarIcon()!=null){
			obj.setPhotoBitmap(buddy.getAvatarIcon());
		}

		return obj;
	}

	public static GenbandFriendDataObject getDataObject(XmppBuddy buddy) {
		// Does the same mapping as the SipBuddy overload, except that the type is eXmpp.
		GenbandFriendDataObject obj = new GenbandFriendDataObject();
		obj.setType(GenbandFriendDataObject.ContactType.eXmpp);
		obj.setUniqueIdentifier(buddy.getUniqueIdentifier());
		obj.setBuddy(true);
		obj.setFirstName(buddy.getFirstName());
		obj.setLastName(buddy.getLastName());
		obj.setSoftphone(buddy.getImAddress());
		obj.setPresence( buddy.getPresence() );
		obj.setSubscribed(true);
		obj.setNickName( buddy.getImAddress() );
		Bitmap bm = buddy.getAvatarIcon();
		if(bm!=null){
			obj.setPhotoBitmap(bm);
		}

		return obj;
	}

	private static GenbandFriendDataObject getDataObject(AddressBookEntry pEntry, String pAccountName, boolean buddy) {
		// Returns null on bad input, so lists built from it may contain null elements.
		// pAccountName is checked here but not otherwise used.
		if( pEntry == null || TextUtils.isEmpty(pAccountName)) {
			Log.e(TAG, "getDataObject(AddressBookEntry) error, invalid params");
			return null;
		}

		GenbandFriendDataObject obj = new GenbandFriendDataObject();
		obj.setNickName(pEntry.getNickName());
		// The type comes from the caller's buddy flag (ePab or eGab), while the isBuddy flag comes
		// from the entry itself. The two can differ.
		obj.setType(buddy ? GenbandFriendDataObject.ContactType.ePab : GenbandFriendDataObject.ContactType.eGab);
		obj.setBuddy(pEntry.getBuddy());
		obj.setFirstName(pEntry.getFirstName());
		obj.setLastName(pEntry.getLastName());
		obj.setSoftphone(pEntry.getPrimaryContact());
		obj.setEmailAddress(pEntry.getEmail());
		obj.setHomePhoneNumber(pEntry.getHome());
		obj.setBusinessPhoneNumber(pEntry.getBusiness());
		obj.setMobile(pEntry.getMobile());
		obj.setPager(pEntry.getPager());
		obj.setFax(pEntry.getFax());
		obj.setAvatarUrl(pEntry.getPhotoURL());
		obj.setSubscribed((false));
		obj.setGroup(pEntry.getGroup());
		// The key is set last because getFriendKey is given the object itself, so every other
		// field must already be filled in.
		obj.setUniqueIdentifier(FriendUtils.getFriendKey(obj));
		return obj;
	}

	public static GenbandFriendDataObject getDataObject(BuddyRequest buddyRequest) {
		GenbandFriendDataObject obj = new GenbandFriendDataObject();
		obj.setUniqueIdentifier(buddyRequest.getUniqueIdentifier());
		obj.setSoftphone(buddyRequest.getUri());
		// The nickname falls back to the URI when the display name is empty. For example, an empty
		// name with URI "bob@host" gives the nickname "bob@host".
		obj.setNickName(TextUtils.isEmpty(buddyRequest.getDisplayName()) ? buddyRequest.getUri() : buddyRequest.getDisplayName());
		obj.setType(GenbandFriendDataObject.ContactType.ePab);
		obj.setBuddy(true);
		return obj;
	}

	/**
	 * Mirrors the private AddressBookEntry reader. The type, presence, subscribed flag and unique
	 * identifier are not written to the entry.
	 */
	public static AddressBookEntry getAddressBookEntry(@NonNull GenbandFriendDataObject pFriend) {
		AddressBookEntry entry = new AddressBookEntry();
		entry.setFirstName(pFriend.getFirstName());
		entry.setLastName(pFriend.getLastName());
		entry.setNickName(pFriend.getNickName());
		entry.setBuddy(pFriend.isBuddy());
		entry.setPrimaryContact(pFriend.getSoftphone());
		entry.setEmail(pFriend.getEmailAddress());
		entry.setHome(pFriend.getHomePhoneNumber());
		entry.setBusiness(pFriend.getBusinessPhoneNumber());
		entry.setMobile(pFriend.getMobile());
		entry.setPager(pFriend.getPager());
		entry.setFax(pFriend.getFax());
		entry.setPhotoURL(pFriend.getAvatarUrl());
		entry.setGroup(pFriend.getGroup());
		return entry;
	}

	public static ArrayList<GenbandFriendDataObject> getDataObjectList(List<AddressBookEntry> pEntries, String pAccountName, boolean buddy) {
		// A null list or empty account name gives an empty list instead of null.
		if( pEntries == null || TextUtils.isEmpty(pAccountName)) {
			Log.e(TAG, "getDataObject(List<AddressBookEntry>) error, invalid params");
			return new ArrayList<>(0);
		}

		ArrayList<GenbandFriendDataObject> list = new ArrayList<>(pEntries.size());
		// Exactly one element is added per entry and the order is kept. A null entry becomes a
		// null element.
		for (AddressBookEntry entry : pEntries)
			list.add(getDataObject(entry, pAccountName, buddy));

		return list;
	}


}
