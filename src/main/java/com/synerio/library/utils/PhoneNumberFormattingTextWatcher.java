package com.synerio.library.utils;

/**
 * Formats a phone number field as it is typed, in the style of the given country (the platform's
 * watcher does the work).
 */
public class PhoneNumberFormattingTextWatcher extends android.telephony.PhoneNumberFormattingTextWatcher {

    /**
     * The code goes unchanged to the platform watcher, which formats in that country's style.
     */
    public PhoneNumberFormattingTextWatcher(String countryIsoCode) {
        super(countryIsoCode);
    }
}
