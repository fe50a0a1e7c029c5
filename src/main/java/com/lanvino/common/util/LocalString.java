/*
 * Expands ${...} placeholders in text into brand, version, package, language, account and device
 * values. getExtStr loads a string resource and passes it to getBrandedString only when the string
 * contains "${". getBrandedString then checks each known tag in a fixed order and replaces every
 * occurrence with String.replace. The lookups for language, provisioning settings and device id
 * are wrapped in try/catch, so a failure there leaves that tag in the text instead of throwing.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;

import java.util.Locale;

public class LocalString {

    private static final String TAG = "LocalString";

    /**
     * Resolves the resource through the given context. Strings without "${" skip the placeholder
     * pass entirely, so the common case costs one contains check.
     */
    public static String getExtStr(@NonNull Context context, @StringRes int id)
    {
        String string = context.getString(id);
        if(string.contains("${"))
            string = getBrandedString(context, string);
        return string;
    }

    /**
     * Scans the text for tags, and replaces them with brand values. Tags are: ${appBrand}, ${appVendor}, ${appName}, etc.
     * This can be used be passed either a raw string from one of the locale files, or a string you build at runtime in CP code.
     */
    public static String getBrandedString(@NonNull Context context, @NonNull String source) {
        // Every tag includes its closing brace, so replacing ${appName} leaves ${appNameUpper}
        // untouched: there "${appName" is followed by "U", not "}". Likewise ${appVersion} leaves
        // ${appVersion3} alone. Each later check scans the text already changed, so a value
        // inserted earlier that itself contains a later tag would be expanded too.
        if(source.contains("${")) {
            if(source.contains("${appPlatform}")){
                source = source.replace("${appPlatform}", Utils.System.getPlatform(context));
            }
            if(source.contains("${appBrand}")){
                source = source.replace("${appBrand}", Utils.Build.getBrandName(context));
            }
            if(source.contains("${appBaseBrand}")){
                source = source.replace("${appBaseBrand}", Utils.Build.getBaseBrandName(context));
            }
            if(source.contains("${appName}")){
                source = source.replace("${appName}", Utils.Build.getApplicationName(context));
            }
            if(source.contains("${appNameUpper}")){
                // toUpperCase() with no argument uses the default locale, so the upper-cased name
                // can differ between locales.
                source = source.replace("${appNameUpper}", Utils.Build.getApplicationName(context).toUpperCase());
            }
            if(source.contains("${appNameLong}")){
                source = source.replace("${appNameLong}", Utils.Build.getLongApplicationName(context));
            }
            if(source.contains("${appNameAlt}")){
                source = source.replace("${appNameAlt}", Utils.Build.getAltApplicationName(context));
            }
            if(source.contains("${appVendor}")){
                source = source.replace("${appVendor}", Utils.Build.getVendorName(context));
            }
            if(source.contains("${appVendorLong}")){
                source = source.replace("${appVendorLong}", Utils.Build.getLongVendorName(context));
            }
            if(source.contains("${appVersion}")){
                source = source.replace("${appVersion}", Utils.Build.getVersion(context));
            }
            if(source.contains("${appVersion3}")){
                source = source.replace("${appVersion3}", Utils.Build.getThreeDigitVersion(context));
            }
            if(source.contains("${appRevision}")){
                source = source.replace("${appRevision}", Utils.Build.getRevision(context));
            }
            if(source.contains("${appPackage}")){
                source = source.replace("${appPackage}", context.getPackageName());
            }
            // getLanguage() gives only the language code. For example, "help_${langCode}" becomes
            // "help_en" when the default locale is English.
            if(source.contains("${langCode}")){
                try{
                    source = source.replace("${langCode}", Locale.getDefault().getLanguage());
                }
                catch(Exception e){
                    Log.w(TAG, "Locale not replaced inside of the branded string.");
                }
            }
            // Both tags take the same ProvisioningUsername setting. If the first lookup throws,
            // both tags stay in the text. If only the second throws, ${username} is already
            // replaced and ${loginUsername} stays.
            if(source.contains("${username}") || source.contains("${loginUsername}")){
                try {
                    source = source.replace("${username}", BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningUsername));
                    source = source.replace("${loginUsername}", BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningUsername));
                } catch(Exception e){
                    Log.w(TAG, "Username not replaced inside of the branded string. The controllers might be dead.");
                }
            }
            if(source.contains("${password}")){
                try {
                    source = source.replace("${password}", BriaGraph.INSTANCE.getSettings().getStr(ESetting.ProvisioningPassword));
                } catch(Exception e){
                    Log.w(TAG, "Password not replaced inside of the branded string. The controllers might be dead.");
                }
            }
            if(source.contains("${activationcode}")){
                try {
                source = source.replace("${activationcode}", BriaGraph.INSTANCE.getSettings().getStr(ESetting.ActivationCode));
                } catch(Exception e){
                }
            }
            if(source.contains("${uuid}")){
                try {
                    source = source.replace("${uuid}", Utils.System.getHashedDeviceId(context));
                } catch(Exception e){
                    Log.w(TAG, "Username not replaced inside of the branded string. The controllers might be dead.");
                }
            }
            if(source.contains("${")){
                // the string may already hold substituted credentials, so it is not logged
                Log.w(TAG, "getBrandedString() String may contain unknown template variables");
            }
        }

        // Returns the input unchanged when it contains no "${". Otherwise it returns the text with
        // every known tag replaced; unknown tags remain as written.
        return source;
    }
}
