/*
 * Holds one directory contact as mutable text fields plus an optional photo bitmap, and serves
 * list code through Comparable, IndexedItem and IPersonListItem. Sorting and the index letter both
 * read the contact sort-order setting from BriaGraph at call time, so a changed setting changes
 * results without rebuilding objects. Photo access is coordinated by loadingPhotoInProgress and
 * this object's monitor: loadPhotoBitmapOnDifferentThread raises the flag and starts a thread that
 * clears it and calls notifyAll, while getPhotoBitmap waits on the same monitor when the flag is
 * up. Equality and hashing compare text fields only, never id or bitmap.
 */
package com.lanvino.common.controller.contacts.ldap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

public class LdapContactDataObject implements Comparable<LdapContactDataObject>, IndexedItem, IPersonListItem {

	/**
	 * nickName has no initializer; the constructor sets it. It serves as the display name and as
	 * the last tie-breaker in sorting.
	 */
	private String nickName;
	private String businessPhoneNumber = null;
	private String officePhoneNumber = null;
	private String emailAddress = null;
	private String fax = null;
	private String firstName = null;
	private String homePhoneNumber = null;
	private String lastName = null;
	private String mobile = null;
	private String softphone = null;
	private String pager=null;
	private String photoURL=null;
	private Bitmap photoBitmap=null;
	private String primaryContact = null;
	private String department = null;
	private String jabber = null;
	private String jobtitle = null;
	private String city = null;
	
	/**
	 * Raised by loadPhotoBitmapOnDifferentThread and cleared by its loader thread. getPhotoBitmap
	 * reads it to decide whether to wait.
	 */
	private boolean loadingPhotoInProgress = false;

	/**
	 * The id stays -1 until the constructor or setId replaces it. Its decimal string is the unique
	 * identifier.
	 */
	private int id = -1;

	/**
	 * Fields not passed in start in one of two states. primaryContact, department, jabber,
	 * jobtitle, city and officePhoneNumber become "", while business, email, fax, home, softphone,
	 * pager and photoURL stay null. equals treats "" and null as different, so the difference
	 * matters there.
	 */
	public LdapContactDataObject(final String nickName, final int _id, final String firstName, final String lastName, final String mobile) {
		id = _id;
		this.nickName = nickName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.photoBitmap = null;
		this.mobile = mobile;
		primaryContact = "";
		department = "";
		jabber = "";
		jobtitle = "";
		city = "";
		officePhoneNumber = "";
	}

	public String getNickName() {
		return nickName;
	}

	public String getBusinessPhoneNumber() {
		return businessPhoneNumber;
	}

	public String getOfficePhoneNumber() {
		return officePhoneNumber;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getFax() {
		return fax;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPager() {
		return pager;
	}
	
	public String getSoftphone() {
		return softphone;
	}

	public String getDepartment() {
		return department;
	}

	public String getJabber() {
		return jabber;
	}
	
	public String getJobTitle() {
		return jobtitle;
	}
	
	public String getCity() {
		return city;
	}

    public String getPhotoURL() {
        return photoURL;
    }

	public Bitmap getPhotoBitmap()
	{
		// When a load is flagged, this blocks on this object's monitor until notifyAll or 5000 ms,
		// whichever comes first. It then returns whatever bitmap is held, which may be null. An
		// interrupt is printed, and the current bitmap is still returned.
		if (loadingPhotoInProgress) {
			try {
				synchronized (this)
				{
					//give the photo thread 5 seconds before returning
					this.wait(5000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return photoBitmap;
	}

	/**
	 * Load photo bitmap on a different thread. To use this method come before getPhotoBitmap.
	 */
    public Bitmap loadPhotoBitmapOnDifferentThread()
    {
    	// An existing bitmap is returned at once and no thread is started.
    	if (photoBitmap != null) {
			return photoBitmap;
    	}

		// With no URL, no thread starts and the flag stays false, so getPhotoBitmap returns
		// without waiting.
		if (photoURL == null || photoURL.equals("")) {
			return photoBitmap;
		}

		// The flag is raised before the thread starts, so a getPhotoBitmap call made right after
		// this one sees it and waits.
		loadingPhotoInProgress = true;

    	Runnable photoLoader = new Runnable() {
			@Override
			public void run() {
				// The flag is cleared before the notify, so a caller that checks it afterwards
				// skips the wait entirely.
				loadingPhotoInProgress = false;

				synchronized (LdapContactDataObject.this)
				{
					LdapContactDataObject.this.notifyAll();
				}
			}
		};

		// Each call that gets this far starts a new named thread. The value returned is the bitmap
		// as it stood before the thread ran.
		new Thread(photoLoader, "LoadPhotoThread").start();

    	return photoBitmap;
    }

	public String getPrimaryContact() {
		return primaryContact;
	}

	public void setNickName(final String nickName) {
		this.nickName = nickName;
	}

	public void setBusinessPhoneNumber(final String businessPhoneNumber) {
		this.businessPhoneNumber = businessPhoneNumber;
	}

	public void setOfficePhoneNumber(final String officePhoneNumber) {
		this.officePhoneNumber = officePhoneNumber;
	}

	public void setEmailAddress(final String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setFax(final String fax) {
		this.fax = fax;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public void setHomePhoneNumber(final String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	public void setMobile(final String mobile) {
		this.mobile = mobile;
	}

	public void setPager(final String pager) {
		this.pager = pager;
	}

	public void setSoftphone(final String softphone) {
		this.softphone = softphone;
	}

	public void setDepartment(final String department) {
		this.department = department;
	}

	public void setJabber(final String jabber) {
		this.jabber = jabber;
	}

	public void setJobTitle(final String jobtitle) {
		this.jobtitle = jobtitle;
	}
	
	public void setCity(final String city){
		this.city = city;
	}

	public void setPhotoURL(final String url) {
        this.photoURL = url;
    }

	public void setPrimaryContact(final String primaryContact) {
		this.primaryContact = primaryContact;
	}

	@Override
	public int hashCode() {
		// Hashes 11 fields with multiplier 31, and null counts as 0. Every hashed field is also
		// compared by equals, so equal objects always get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((businessPhoneNumber == null) ? 0 : businessPhoneNumber
						.hashCode());
		result = prime * result
				+ ((emailAddress == null) ? 0 : emailAddress.hashCode());
		result = prime * result + ((fax == null) ? 0 : fax.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime
				* result
				+ ((homePhoneNumber == null) ? 0 : homePhoneNumber.hashCode());
		result = prime * result
				+ ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((mobile == null) ? 0 : mobile.hashCode());
		result = prime * result
				+ ((nickName == null) ? 0 : nickName.hashCode());
		result = prime * result + ((pager == null) ? 0 : pager.hashCode());
		result = prime * result + ((photoURL == null) ? 0 : photoURL.hashCode());
		result = prime * result
				+ ((primaryContact == null) ? 0 : primaryContact.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		// Classes must match exactly, so a subclass instance is never equal. Each pair of fields
		// matches only when both are null or both are equal strings. id, softphone, department,
		// jabber and photoBitmap are not compared.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LdapContactDataObject other = (LdapContactDataObject) obj;
		if (businessPhoneNumber == null) {
			if (other.businessPhoneNumber != null) {
				return false;
			}
		} else if (!businessPhoneNumber.equals(other.businessPhoneNumber)) {
			return false;
		}
		
		if (officePhoneNumber == null) {
			if (other.officePhoneNumber != null) {
				return false;
			}
		} else if (!officePhoneNumber.equals(other.officePhoneNumber)) {
			return false;
		}
		if (emailAddress == null) {
			if (other.emailAddress != null) {
				return false;
			}
		} else if (!emailAddress.equals(other.emailAddress)) {
			return false;
		}
		if (fax == null) {
			if (other.fax != null) {
				return false;
			}
		} else if (!fax.equals(other.fax)) {
			return false;
		}
		if (firstName == null) {
			if (other.firstName != null) {
				return false;
			}
		} else if (!firstName.equals(other.firstName)) {
			return false;
		}
		if (homePhoneNumber == null) {
			if (other.homePhoneNumber != null) {
				return false;
			}
		} else if (!homePhoneNumber.equals(other.homePhoneNumber)) {
			return false;
		}
		if (lastName == null) {
			if (other.lastName != null) {
				return false;
			}
		} else if (!lastName.equals(other.lastName)) {
			return false;
		}
		if (mobile == null) {
			if (other.mobile != null) {
				return false;
			}
		} else if (!mobile.equals(other.mobile)) {
			return false;
		}
		if (nickName == null) {
			if (other.nickName != null) {
				return false;
			}
		} else if (!nickName.equals(other.nickName)) {
			return false;
		}
		if (pager == null) {
			if (other.pager != null) {
				return false;
			}
		} else if (!pager.equals(other.pager)) {
			return false;
		}
		if (jobtitle == null) {
			if (other.jobtitle != null) {
				return false;
			}
		} else if (!jobtitle.equals(other.jobtitle)) {
			return false;
		}
		if (city == null) {
			if (other.city != null) {
				return false;
			}
		} else if (!city.equals(other.city)) {
			return false;
		}
		if (photoURL == null) {
			if (other.photoURL != null) {
				return false;
			}
		} else if (!photoURL.equals(other.photoURL)) {
			return false;
		}
		if (primaryContact == null) {
			if (other.primaryContact != null) {
				return false;
			}
		} else if (!primaryContact.equals(other.primaryContact)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Lists the compared fields and leaves out id, softphone, department, jabber and the
		// bitmap.
		return "LdapContactDataObject [nickName=" + nickName
				+ ", businessPhoneNumber=" + businessPhoneNumber
				+ ", officePhoneNumber= "+ officePhoneNumber + ", emailAddress=" + emailAddress + ", fax="
				+ fax + ", firstName=" + firstName + ", homePhoneNumber="
				+ homePhoneNumber + ", lastName=" + lastName + ", mobile="
				+ mobile + ", pager=" + pager + ", jobTitle="
				+ jobtitle + ", city=" + city + ", photoURL=" + photoURL + ", primaryContact=" + primaryContact + "]";
	}

	/**
	 * To get items sorted by first name or last name, according to settings
	 */
	@Override
	public int compareTo(LdapContactDataObject that) {
		// With last-name sorting, the order is last name, then first name, then nickname;
		// otherwise it is first name, then last name, then nickname, all case-insensitive. For
		// example, under first-name sorting "ann Lee" comes before "Bob Lee". This object's names
		// are call receivers, so they must be non-null.
		int res = 0;
		if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) {
			res = this.lastName.compareToIgnoreCase(that.getLastName());
			if (res != 0) return res;
			res = this.firstName.compareToIgnoreCase(that.getFirstName());
			if (res != 0) return res;
		} else {
			res = this.firstName.compareToIgnoreCase(that.getFirstName());
			if (res != 0) return res;
			res = this.lastName.compareToIgnoreCase(that.getLastName());
			if (res != 0) return res;
		}
		return this.nickName.compareToIgnoreCase(that.getNickName());
	}

	/**
	 * Compares only the nickname with the buddy's display name, ignoring the sort setting.
	 */
	public int compareTo(Buddy other) {
		//sorting by display name
		return this.nickName.compareToIgnoreCase(other.getDisplayName());
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	@Override
	public char getIndexLetter() {
		// Takes the first character of the trimmed last or first name, following the sort setting.
		// A blank name gives a space. Letters are upper-cased and other characters are returned as
		// they are: "  ann" gives 'A', and "7up" gives '7'.
		char firstLetter;
		if (ContactsSortBy.Companion.fromRawIntValue(BriaGraph.INSTANCE.getSettings().getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) {
			String name = getLastName().trim();
			firstLetter = (!name.isEmpty() ? name.charAt(0) : ' ');
		} else {
			String name = getFirstName().trim();
			firstLetter = (!name.isEmpty() ? name.charAt(0) : ' ');
		}

		return Character.isLetter(firstLetter) ? Character.toUpperCase(firstLetter) : firstLetter;
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		// Returns the id as a string, so "-1" when it was never set.
		return String.valueOf(id);
	}

	@NonNull
	@Override
	public String getDisplayName() {
		// The nickname is returned here, not the first-plus-last name that the conversion builds.
		return nickName;
	}

	@Nullable
	@Override
	public Bitmap getPreloadedBitmap(final Context context) {
		// Returns the current bitmap at once, without waiting for a running load as getPhotoBitmap
		// does.
		return photoBitmap;
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		// No avatar URI is given, so callers get the photo only through getPreloadedBitmap.
		return null;
	}

	@Override
	public BuddyPresence getPresence() {
		// No presence is attached to directory entries, so callers receive null.
		return null;
	}
}
