/*
 * Collects what the SAX handlers read from one registration response. Every setter overwrites, so
 * when elements repeat the last one wins. The strings stay null and wipe stays false until a
 * handler sets them, and OnboardingHandler only ever sets wipe to true, so once set it stays set.
 */
package com.lanvino.common.controller.onboarding;

/**
 * What the device registration server answered: provisioning credentials, the phone id, and
 * whether the app's data is to be wiped.
 */
class OnboardingData {

    private String mProvisioningUserName;
    private String mProvisioningPassword;
    private String mPhoneId;
    private boolean mWipe;

    String getProvisioningUserName() {
        return mProvisioningUserName;
    }

    void setProvisioningUserName(String provisioningUserName) {
        mProvisioningUserName = provisioningUserName;
    }

    String getProvisioningPassword() {
        return mProvisioningPassword;
    }

    void setProvisioningPassword(String provisioningPassword) {
        mProvisioningPassword = provisioningPassword;
    }

    String getPhoneId() {
        return mPhoneId;
    }

    void setPhoneId(String phoneId) {
        mPhoneId = phoneId;
    }

    boolean isWipe() {
        return mWipe;
    }

    void setWipe(boolean wipe) {
        mWipe = wipe;
    }
}
