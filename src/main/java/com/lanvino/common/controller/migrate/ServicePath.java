/*
 * Maps an installed app's version code to the class name of its migration service through a
 * half-open range check.
 */
package com.lanvino.common.controller.migrate;

/**
 * The service class an app version range uses: from the first version code (included) up to the
 * last (excluded).
 */
class ServicePath {

    private final int mFromVersionCode;
    private final int mToVersionCode;
    private final String mServicePath;

    ServicePath(int fromVersionCode, int toVersionCode, String servicePath) {
        mFromVersionCode = fromVersionCode;
        mToVersionCode = toVersionCode;
        mServicePath = servicePath;
    }

    boolean isInRange(int versionCode) {
        // For example, with a range from 100 to 200, versions 100 and 199 are in range and 200 is
        // not; equal bounds match no version.
        return versionCode >= mFromVersionCode && versionCode < mToVersionCode;
    }

    String getServicePath() {
        return mServicePath;
    }
}
