/*
 * The statuses Account keeps. isRegistered counts both Registered and RegisteredOutboundOnly, so
 * callers need not tell them apart.
 */
package com.lanvino.common.controller.accounts_old;

/**
 * Registration status of a legacy account. A status may carry a tag, such as the details of the
 * server certificate that made a TLS registration fail.
 */
public enum EAccountStatus {
    Disabled,
    Unregistered,
    TryingToRegister,
    Registered,
    RegisteredOutboundOnly,
    RegistrationFailed,
    Deregistered;

    /**
     * Held on the constant like any enum field, so the tag is the one last set for that status.
     */
    private Object mTag;

    /** Every status but Disabled belongs to an enabled account. */
    public boolean isEnabled() {
        return this != Disabled;
    }

    public boolean isRegistered() {
        return this == Registered || this == RegisteredOutboundOnly;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
