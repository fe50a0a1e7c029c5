/*
 * Extends the base registration parser: the base handler records the credentials and the wipe
 * request, then a register element's phoneId attribute is stored as well.
 */
package com.lanvino.common.controller.onboarding;

import org.xml.sax.Attributes;

/**
 * Reads the Airatel device registration response, where `<register phoneId="..."/>` gives the
 * phone id used as provisioning password.
 */
class AiratelOnboardingHandler extends OnboardingHandler {

    AiratelOnboardingHandler(OnboardingData data) {
        super(data);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The base handler runs first, so user and password come from the same register element.
        // For a missing phoneId, getValue returns null, which overwrites any earlier id.
        super.startElement(uri, localName, qName, attributes);
        if ("register".equals(qName)) {
            mData.setPhoneId(attributes.getValue("phoneId"));
        }
    }
}
