package com.synerio.library.utils;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone number formatting and checks; a number without "+" is read as a number of the given
 * country.
 */
public class FormatUtils {

    /**
     * E.164 form, such as +5355512345, or null when the text is not a phone number.
     */
    public static String formatPhoneE164(String number, String country) {
        Phonenumber.PhoneNumber parsed = parse(number, country);
        return parsed == null ? null : PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * International form, such as +53 5 5512345; text that is not a phone number (a Nauta account,
     * say) comes back as it is.
     */
    public static String formatPhoneInternational(String number, String country) {
        Phonenumber.PhoneNumber parsed = parse(number, country);
        return parsed == null ? number : PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * True for an E.164 mobile number that starts with the prefix and has between minLength and
     * maxLength digits after it.
     */
    public static boolean matchesMobile(String number, String prefix, int minLength, int maxLength) {
        // Prefix and digit count are checked on the raw text, so spaces or dashes make it false.
        // Prefix "+53" with lengths 8 to 8 accepts "+5355512345", which has 8 digits after the
        // prefix.
        if (number == null || !number.startsWith(prefix)
                || !number.substring(prefix.length()).matches("\\d{" + minLength + "," + maxLength + "}")) {
            return false;
        }
        // With no region, only text that starts with "+" parses.
        Phonenumber.PhoneNumber parsed = parse(number, null);
        return parsed != null && PhoneNumberUtil.getInstance().getNumberType(parsed) == PhoneNumberUtil.PhoneNumberType.MOBILE;
    }

    private static Phonenumber.PhoneNumber parse(String number, String country) {
        if (number == null) return null;
        try {
            // The country is used only when the text has no leading "+".
            return PhoneNumberUtil.getInstance().parse(number, country);
        } catch (NumberParseException e) {
            // Text that is not a number is expected here, so it is logged at debug level and
            // becomes null.
            Log.d(Constants.LOG_TAG, "Not a phone number: " + number);
            return null;
        }
    }
}
