/*
 * Prepares phone numbers for display and for dialing. getFormattedNumber reads the formatting
 * setting itself, while getCompletelyGoodPhoneNumber takes it as a parameter. Both return input
 * that Validator.isValidPhoneNumber rejects unchanged, apart from trimming. Formatting parses with
 * the libphonenumber instance from the provider and the region from regionCode. Parse failures go
 * to the ILog instead of out of the method.
 */
package com.lanvino.common.util.phone

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Validator

/**
 * Phone numbers as the user dials and sees them. Numbers are formatted (with libphonenumber, for
 * the country of the device's network, else of its locale) only while the phone number
 * formatting feature is on; anything that is no phone number, such as a SIP address, is left as
 * it is.
 */
class PhoneNumberUtils(
        private val settings: ISettingsReader<ESetting>,
        private val context: Context,
        private val libPhoneNumberProvider: () -> PhoneNumberUtil,
        private val log: ILog
) {

    /** Where the formatting failures of a number go. */
    interface ILog {
        fun log(message: String)
    }

    /** The device can place calls on the phone network: it has telephony and a ready SIM. */
    val isPstnEnabled: Boolean
        get() {
            // Checked first, so a device without telephony answers false without asking for the
            // telephony service. A missing TelephonyManager also gives false.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                return false
            }
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            return telephony?.simState == TelephonyManager.SIM_STATE_READY
        }

    /**
     * The number for display, in international ("+1 604-555-1234") or national ("(604) 555-1234")
     * form; none (a call without a display name) gives "".
     */
    fun getFormattedNumber(number: String?, international: Boolean): String {
        if (number == null) return ""
        if (!settings.getBool(ESetting.FeaturePhoneNumberFormatting) || !Validator.isValidPhoneNumber(number)) {
            return number
        }
        // The provider is called only for numbers that pass both checks, so the library instance
        // is fetched only when it is actually used.
        val lib = libPhoneNumberProvider()
        return try {
            // A number without "+" is read as national for the region. For example, "6045551234"
            // with region "CA" gives "(604) 555-1234" nationally or "+1 604-555-1234"
            // internationally.
            val parsed = lib.parse(number, regionCode())
            lib.format(parsed, if (international) PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL else PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        } catch (e: NumberParseException) {
            // Failures are logged, not thrown, and the caller gets its input back.
            log.log("Cannot format $number: ${e.message}")
            number
        }
    }

    private fun regionCode(): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val network = telephony?.networkCountryIso
        // The network ISO code comes in lower case, hence the upper-casing. With no network code,
        // such as without service, the locale's country is used instead.
        return (if (network.isNullOrEmpty()) AndroidUtils.getCurrentLocale(context).country else network).toUpperCase()
    }

    companion object {
        private val LAYOUT_CHARACTERS = Regex("[\\s().]")

        /**
         * The number as it is dialed: trimmed and, with phone number formatting on, without the
         * spaces, brackets and dots that only lay a phone number out, and without dashes when
         * [stripDash] is set. Anything that is no phone number is only trimmed.
         */
        @JvmStatic
        fun getCompletelyGoodPhoneNumber(number: String, phoneNumberFormatting: Boolean, stripDash: Boolean): String {
            val trimmed = number.trim()
            if (!phoneNumberFormatting || !Validator.isValidPhoneNumber(trimmed)) {
                return trimmed
            }
            // Example: " (604) 555-1234 " trims to "(604) 555-1234" and, if Validator accepts it,
            // becomes "604555-1234", or "6045551234" with stripDash.
            val clean = trimmed.replace(LAYOUT_CHARACTERS, "")
            return if (stripDash) clean.replace("-", "") else clean
        }
    }
}
