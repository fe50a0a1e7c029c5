/*
 * Builds, on each call, the ordered list of setup pages still owed, from the licensing mode,
 * runtime permissions, settings flags, system state and a stored app version code. The licensing
 * mode picks one of two page sets for the first steps; the remaining pages are shared.
 * setWhatsNewComplete stores the current version code in a private preferences file, and that
 * stored code is what later drops the what's new page from the list.
 */
package com.lanvino.common.uireusable.wizard

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler

/**
 * Tells which setup wizard pages are still to be shown, in the order they are shown. An empty
 * list means the setup is complete.
 */
object WizardManager {

    /**
     * Page ids placed in the list returned by get; the order of pages comes from the order of the
     * add calls in get, not from these values.
     */
    const val WIZARD_SUBSCRIPTION_INTRO = 1
    const val WIZARD_EULA = 2
    const val SUBSCRIPTION_PHONE_STATE = 3
    const val WIZARD_PHONE_STATE = 4
    const val WIZARD_SUBSCRIPTION = 5
    const val WIZARD_MICROPHONE_PERMISSION = 6
    const val WIZARD_LOCATION_SERVICES = 7
    const val WIZARD_DOZE = 8
    const val WIZARD_CALL_HEAD = 9
    const val WIZARD_DATA_COLLECTION = 10
    const val IMPORT = 11
    const val WHATS_NEW = 12

    private const val PREFERENCES = "wizard_manager"
    private const val WHATS_NEW_VERSION = "whats_new_version"

    @JvmStatic
    fun get(context: Context, settings: ISettingsReader<ESetting>): List<Int> {
        val pages = ArrayList<Int>()
        // Read once at the start of each call, so a change in licensing shows up on the next call.
        val subscriptionLicensing = BriaGraph.billingCtrl.isSubscriptionLicensingEnabled()
        val phoneStateGranted = PermissionHandler.checkPermission(context, Manifest.permission.READ_PHONE_STATE)

        // Example: licensing on, EULA not accepted, phone state granted and no licence gives [1,
        // 5] before the shared pages; with licensing off, the same state gives [2].
        if (subscriptionLicensing) {
            if (!settings.getBool(ESetting.EulaAccepted)) {
                pages.add(WIZARD_SUBSCRIPTION_INTRO)
            }
            if (!phoneStateGranted) {
                pages.add(SUBSCRIPTION_PHONE_STATE)
            }
            // The subscription page stays until the licence check says yes; it has no skip.
            if (!BriaGraph.licenseController.isLicensed()) {
                pages.add(WIZARD_SUBSCRIPTION)
            }
        } else {
            if (!settings.getBool(ESetting.EulaAccepted)) {
                pages.add(WIZARD_EULA)
            }
            if (!phoneStateGranted) {
                pages.add(WIZARD_PHONE_STATE)
            }
        }
        if (!settings.getBool(ESetting.MicrophonePermissionNeverShow)
                && !PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO)) {
            pages.add(WIZARD_MICROPHONE_PERMISSION)
        }
        if (!settings.getBool(ESetting.LocationServiceNeverShow)
                && !PermissionHandler.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            pages.add(WIZARD_LOCATION_SERVICES)
        }
        // isIgnoringBatteryOptimizations and canDrawOverlays exist only from API 23 (M), so both
        // pages are skipped on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !settings.getBool(ESetting.DozeModeNeverShow)) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
                pages.add(WIZARD_DOZE)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !settings.getBool(ESetting.CallHeadNeverShow)
                && !Settings.canDrawOverlays(context)) {
            pages.add(WIZARD_CALL_HEAD)
        }
        // Unlike the permission pages, this one depends only on the stored flag.
        if (!settings.getBool(ESetting.DataCollectionScreenComplete)) {
            pages.add(WIZARD_DATA_COLLECTION)
        }
        // With provisioning on, the import is offered by the login flow instead.
        if (!settings.getBool(ESetting.FeatureProvisioning) && BriaGraph.migrateCtrl.isImportEligible()) {
            pages.add(IMPORT)
        }
        // With nothing stored, the -1 default is compared, so a fresh install shows the page;
        // after an update the stored code no longer matches, so the page shows again until
        // setWhatsNewComplete runs.
        if (preferences(context).getLong(WHATS_NEW_VERSION, -1L) != versionCode(context)) {
            pages.add(WHATS_NEW)
        }
        return pages
    }

    /** Marks the what's new pages of this app version as seen. */
    @JvmStatic
    fun setWhatsNewComplete(context: Context, settings: ISettings<ESetting>) {
        preferences(context).edit().putLong(WHATS_NEW_VERSION, versionCode(context)).apply()
    }

    private fun preferences(context: Context) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    private fun versionCode(context: Context): Long =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
}
