/*
 * A SAX handler that copies the register element's user and password attributes, and the presence
 * of any wipe element, into the shared OnboardingData.
 */
package com.lanvino.common.controller.onboarding;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the device registration response: `<register user="..." password="..."/>` gives the
 * provisioning credentials, and a `<wipe/>` element asks for the app's data to be wiped.
 */
class OnboardingHandler extends DefaultHandler {

    protected final OnboardingData mData;

    OnboardingHandler(OnboardingData data) {
        mData = data;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Matching is on qName, which includes any prefix, so a prefixed element such as
        // x:register is not recognized. A missing attribute is stored as null.
        if ("register".equals(qName)) {
            mData.setProvisioningUserName(attributes.getValue("user"));
            mData.setProvisioningPassword(attributes.getValue("password"));
        } else if ("wipe".equals(qName)) {
            mData.setWipe(true);
        }
    }
}
