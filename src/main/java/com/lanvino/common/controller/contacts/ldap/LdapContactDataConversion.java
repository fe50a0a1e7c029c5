/*
 * Builds an LDAP-typed Contact from one directory entry. getDirectoryContact starts the entry's
 * photo load and then hands off to getContact, which copies the id, address parts, names, numbers,
 * email, photo and department onto a new Contact. The order matters: getPhotoBitmap, read near the
 * end of getContact, waits while the load flag is set, so the other fields are filled before any
 * wait.
 */
package com.lanvino.common.controller.contacts.ldap;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.SplittedAddress;

public class LdapContactDataConversion {

    /**
     * The photo load is started here so that getContact's later getPhotoBitmap call can wait on
     * it.
     */
    @NonNull
    public static Contact getDirectoryContact (@NonNull final LdapContactDataObject ldapContactObject) {
        ldapContactObject.loadPhotoBitmapOnDifferentThread();
        return getContact(Contact.Type.LDAP, ldapContactObject);
    }

    @NonNull
    private static Contact getContact (@NonNull final Contact.Type type, @NonNull final LdapContactDataObject ldapContactObject) {
        // The int id becomes the contact's string id, so an entry whose id was never set gives
        // "-1".
        Contact result = new Contact(type, String.valueOf(ldapContactObject.getId()));

        // primaryContact is split into address and domain, which become the extension and domain;
        // a null or empty value skips this step.
        String primaryContact = ldapContactObject.getPrimaryContact();
        if (!TextUtils.isEmpty(primaryContact)) {
            SplittedAddress splittedAdress = new SplittedAddress(primaryContact);
            result.setExtension(splittedAdress.Address);
            result.setDomain(splittedAdress.Domain);
        }

        result.setNickname(ldapContactObject.getNickName());

        // Null names are treated as empty strings, so a missing last name gives e.g. "Ann".
        // This string only becomes empty when both parts are null or empty.
        String displayName = ((ldapContactObject.getFirstName() == null ? "" : ldapContactObject.getFirstName()) + " "
                + (ldapContactObject.getLastName() == null ? "" : ldapContactObject.getLastName())).trim();
        // If the trimmed name is empty, the nickname is used instead. For example, firstName null
        // and lastName "" give "", so the nickname is shown.
        result.setDisplayName(TextUtils.isEmpty(displayName) ? ldapContactObject.getNickName() : displayName);

        // Only non-empty names are copied, so the contact's first and last name setters are never
        // called with null or "".
        if (!TextUtils.isEmpty(ldapContactObject.getFirstName())) {
            result.setFirstName(ldapContactObject.getFirstName());
        }

        if (!TextUtils.isEmpty(ldapContactObject.getLastName())) {
            result.setLastName(ldapContactObject.getLastName());
        }

        if (!TextUtils.isEmpty(ldapContactObject.getMobile())) {
            // Each non-empty number adds one PhoneNumber with a numeric subtype: mobile 2, home 1,
            // business 3, fax 5, pager 6 and office 3. Business and office share 3, and they are
            // added in this order.
            result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 2, ldapContactObject.getMobile()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getHomePhoneNumber())) {
            result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 1, ldapContactObject.getHomePhoneNumber()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getBusinessPhoneNumber())) {
            result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ldapContactObject.getBusinessPhoneNumber()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getFax())) {
            result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 5, ldapContactObject.getFax()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getPager())) {
            result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 6, ldapContactObject.getPager()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getOfficePhoneNumber())) {
            result.getPhones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 3, ldapContactObject.getOfficePhoneNumber()));
        }

        // primaryContact is also stored as a softphone entry, in addition to the extension and
        // domain set above.
        if (!TextUtils.isEmpty(ldapContactObject.getPrimaryContact())) {
            result.getSoftphones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, ldapContactObject.getPrimaryContact()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getSoftphone())) {
            result.getSoftphones().add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, ldapContactObject.getSoftphone()));
        }

        // The Jabber address goes in the softphone list, typed IM_CUSTOM rather than PHONE_NUMBER.
        if (!TextUtils.isEmpty(ldapContactObject.getJabber())) {
            result.getSoftphones().add(new PhoneNumber(PhoneNumber.MainType.IM_CUSTOM, PhoneNumber.SIP_ADDRESS_TYPE_JABBER, ldapContactObject.getJabber()));
        }

        if (!TextUtils.isEmpty(ldapContactObject.getEmailAddress())) {
            result.getEmails().add(new ContactEmailAddressData(ldapContactObject.getEmailAddress()));
        }

        // This can block for up to 5 seconds if the photo load started above is still flagged as
        // running.
        result.setPhoto(ldapContactObject.getPhotoBitmap());

        // The department is stored as the contact's company.
        result.setCompany(ldapContactObject.getDepartment());

        return result;
    }
}
