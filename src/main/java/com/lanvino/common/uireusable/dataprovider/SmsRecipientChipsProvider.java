/*
 * Narrows ContactDataChipsProvider to an SmsRecipientsDataProvider; the lookup itself is inherited
 * unchanged.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

/**
 * Finds an SMS picker's recipient item by its unique identifier among the recipients the provider
 * lists (see {@link ContactDataChipsProvider}).
 */
public class SmsRecipientChipsProvider extends ContactDataChipsProvider {

    /**
     * Accepts only an SMS recipients provider, so lookups scan that provider's full recipient set.
     */
    public SmsRecipientChipsProvider(@NonNull SmsRecipientsDataProvider dataProvider) {
        super(dataProvider);
    }
}
