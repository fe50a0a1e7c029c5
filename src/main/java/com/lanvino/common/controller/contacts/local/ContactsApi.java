/*
 * Reactive contract for reading and changing the device's contacts. Counts and writes return
 * Single or Completable, single-contact reads go through a builder, and destroy() ends the API's
 * use.
 */
package com.lanvino.common.controller.contacts.local;

import android.net.Uri;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Access to the device's contacts. Changes, local or made through this API, are pushed to
 * getObservable() as contact URIs.
 */
public interface ContactsApi {

    /**
     * Emits the number of device contacts.
     */
    Single<Integer> count();

    Observable<Uri> getObservable();

    ContactFetcher.Builder getContact();

    /** Emits the id of the new contact. */
    Single<String> createContact(Contact newContact);

    /** Emits the id of the updated contact. */
    Single<String> updateContact(Contact updatedContact);

    Completable removeContact(String contactId);

    void destroy();
}
