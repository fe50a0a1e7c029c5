// Stand-in for net.hockeyapp.android.LocaleManager of the HockeyApp SDK, which HockeySDK 5.2.0 (on
// the class path) no longer has: that version takes the texts of its crash dialog from its own
// resources, in the device's language, so there is nothing left to load here.
package net.hockeyapp.android;

import android.content.Context;

public class LocaleManager {

    public static void initialize(Context context) {
    }
}
