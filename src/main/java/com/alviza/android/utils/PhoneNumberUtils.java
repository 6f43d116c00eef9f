/*
 * Formats, normalizes and compares phone numbers against a default region taken from the SIM at
 * class load. libphonenumber is loaded lazily, with loadStatus tracking the stages. Until the
 * first parse succeeds, getFormattedNumber returns raw input while one background thread loads the
 * library and parses; after that it parses on the calling thread. Each parse result is kept in
 * formattedCache. parseAndCache, toDisplayNumber and formatNumber share the one phoneUtil instance
 * from getPhoneUtil, and numbersMatch picks either E.164 string equality or the platform
 * comparison.
 */
package com.alviza.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.GlobalSettings;
import com.alviza.android.Settings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ConcurrentModificationException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PhoneNumberUtils {
    /**
     * Read once at class load. When true, the two-argument numbersMatch uses the platform
     * comparison instead of E.164 strings.
     */
    private static final boolean useNetworkCompare = Settings.hasPhoneNumbersEqualSetting() && Settings.isUsePhoneNumbersEqual();
    private static final String defaultRegion;
    private static PhoneNumberUtil phoneUtil;
    private static volatile LoadStatus loadStatus = LoadStatus.NOT_LOADED;
    /**
     * Maps each raw input to its formatted text, or to itself when it can't be formatted. It is
     * synchronized so the background parse and callers can use it together, and entries are never
     * removed.
     */
    private static Map<String, String> formattedCache;

    static {
        Locale locale = Locale.getDefault();
        TelephonyManager tm = (TelephonyManager) ContactsPlusBaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager or a null SIM country gives US. An empty SIM country falls
        // back to the network country, and that fallback is logged as an error.
        String region = tm == null ? "US" : tm.getSimCountryIso();
        if (region != null) {
            region = region.toUpperCase(locale);
        } else {
            region = "US";
        }
        if (TextUtils.isEmpty(region)) {
            region = tm.getNetworkCountryIso().toUpperCase(locale);
            LogUtils.error("Empty SimCountryIso! networkCountryIso is " + region);
        }
        defaultRegion = region;
        formattedCache = Collections.synchronizedMap(new HashMap<String, String>());
    }

    public static boolean isDialable(String businessPhone) {
        // Null or empty input is not dialable. Otherwise every character must pass the platform
        // isReallyDialable, so "(555) 123" fails on the parenthesis.
        boolean resultIsDialable = !TextUtils.isEmpty(businessPhone);
        if (resultIsDialable) {
            for (int i = 0; i < businessPhone.length(); i++) {
                if (!android.telephony.PhoneNumberUtils.isReallyDialable(businessPhone.charAt(i))) {
                    resultIsDialable = false;
                    break;
                }
            }
        }
        return resultIsDialable;
    }

    private static int findNumberEnd(String phone) {
        // Returns the index of the first ',' or ';', or the full length when neither occurs;
        // "123,45;6" ends at 3.
        int numberEnd = minPositive(phone.indexOf(','), phone.indexOf(';'));
        return numberEnd < 0 ? phone.length() : numberEnd;
    }

    public static String normalizeNumber(String phone) {
        if (phone == null || phone.length() == 0) {
            return phone;
        }

        int numberEnd = findNumberEnd(phone);
        String trimmedPostDial = numberEnd == phone.length() ? phone : phone.substring(0, numberEnd);

        // After the part from the first ',' or ';' on is cut off, everything but digits, *, #, +
        // and n is removed, so "+1 (555) 123-4567;22" becomes "+15551234567".
        return trimmedPostDial.replaceAll("[^0-9*#+n]", "");
    }

    // true for characters that are neither dialable nor latin letters
    private static boolean isSeparatorChar(char c) {
        return !android.telephony.PhoneNumberUtils.isDialable(c) && ('a' > c || c > 'z') && ('A' > c || c > 'Z');
    }

    public static String stripFormatting(String phoneNumber) {

        if (phoneNumber != null) {

            // now filter the candidate number string for allowed characters
            int phoneLength = phoneNumber.length();

            StringBuilder digitsOnly = new StringBuilder(phoneLength);

            for (int i = 0; i < phoneLength; i++) {
                char ch = phoneNumber.charAt(i);

                // see if the character represents a valid number.
                int digit = Character.digit(ch, 10);

                // Character.digit also accepts non-ASCII decimal digits, and appending the int
                // value stores them as ASCII digits.
                if (digit != -1) {
                    digitsOnly.append(digit);
                } else if (android.telephony.PhoneNumberUtils.isNonSeparator(ch)) {
                    digitsOnly.append(ch);
                } else if (!isSeparatorChar(ch)) {
                    // Any other character that isn't a separator, such as a Latin letter, returns
                    // the input unchanged, so "1-800-FLOWERS" is not stripped.
                    return phoneNumber;
                }
            }

            phoneNumber = digitsOnly.toString();
        }

        return phoneNumber;
    }

    private static int minPositive(int a, int b) {
        // Gives the smaller non-negative of two indexOf results, or -1 when both are -1.
        if ((a >= 0) && (b >= 0)) {
            return a < b ? a : b;
        }
        if (a >= 0) {
            return a;
        }
        if (b >= 0) {
            return b;
        }
        return -1;
    }

    private synchronized static String parseAndCache(String number) {
        String result;
        getPhoneUtil();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parseAndKeepRawInput(number, defaultRegion);
            // Marked LOADED only after a parse succeeds; from then on getFormattedNumber parses on
            // the calling thread.
            loadStatus = LoadStatus.LOADED;
            if (phoneUtil.isValidNumber(phoneNumber)) {
                String formattedNumber = phoneUtil.formatInOriginalFormat(phoneNumber, defaultRegion);
                result = formattedNumber;
                formattedCache.put(number, result);
                return result;
            }
        } catch (NumberParseException e) {
            // Resetting from LOADING lets a later getFormattedNumber call start another background
            // attempt.
            if (loadStatus == LoadStatus.LOADING) {
                loadStatus = LoadStatus.NOT_LOADED;
            }
        }
        // Invalid or unparseable numbers are cached as themselves, so later lookups return the raw
        // text without parsing again.
        formattedCache.put(number, number);
        return number;
    }

    private static PhoneNumberUtil getPhoneUtil() {
        // The instance is created once, under the class lock. That first load is timed and logged
        // along with its caller.
        if (phoneUtil == null) {
            synchronized (PhoneNumberUtils.class) {
                if (phoneUtil == null) {
                    LogUtils.Timing timing = new LogUtils.Timing("PhoneNumberUtil");
                    phoneUtil = PhoneNumberUtil.getInstance();
                    timing.finish("PhoneNumberUtil loaded " + LogUtils.getCallerInfo(true));
                }
            }
        }
        return phoneUtil;
    }

    public static String getFormattedNumber(final String number) {
        String result = number;
        if (!TextUtils.isEmpty(number) && isDialable(number)) {
            String cachedFormat = formattedCache.get(number);
            // A cache hit wins. Otherwise a LOADED library parses on this thread, NOT_LOADED
            // starts one background parse and returns the raw number now, and LOADING also returns
            // the raw number.
            if (cachedFormat != null) {
                result = cachedFormat;
            } else if (loadStatus == LoadStatus.LOADED) {
                result = parseAndCache(number);
            } else if (loadStatus != LoadStatus.LOADING) {
                synchronized (PhoneNumberUtils.class) {
                    // Rechecked under the lock, so two threads that both saw NOT_LOADED start only
                    // one background thread.
                    if (loadStatus == LoadStatus.NOT_LOADED) {
                        loadStatus = LoadStatus.LOADING;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                parseAndCache(number);
                            }
                        }).start();
                    }
                }
            }
        }
        return result;
    }

    public static String toDisplayNumber(String phoneNumber) {
        String displayNumber = null;
        if (phoneNumber != null) {
            if (PhoneNumberUtils.isDialable(phoneNumber)) {
                getPhoneUtil();
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parseAndKeepRawInput(phoneNumber, defaultRegion);
                    // Numbers that fail to parse, are invalid or don't belong to the default
                    // region give null. Non-dialable input is returned as it is, and null input
                    // gives null.
                    if (phoneUtil.isValidNumber(number) && phoneUtil.isValidNumberForRegion(number, defaultRegion) && number.hasCountryCodeSource()) {
                        // FROM_DEFAULT_COUNTRY means no country code was typed, so the result adds
                        // one in international form. A number typed with a code gets national
                        // form. normalizeNumber then strips the spaces and punctuation.
                        if (number.getCountryCodeSource() == Phonenumber.PhoneNumber.CountryCodeSource.FROM_DEFAULT_COUNTRY) {
                            displayNumber = PhoneNumberUtils.normalizeNumber(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                        } else {
                            displayNumber = PhoneNumberUtils.normalizeNumber(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                        }
                    }
                } catch (NumberParseException ignored) {
                }
            } else {
                displayNumber = phoneNumber;
            }
        }
        return displayNumber;
    }

    private static String formatNumber(String number, PhoneNumberUtil.PhoneNumberFormat numberFormat) {
        getPhoneUtil();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, defaultRegion);
            return phoneUtil.format(phoneNumber, numberFormat);
        } catch (NumberParseException | ConcurrentModificationException ignored) { }
        return number;
    }

    public static String toE164(String number) {
        if (GlobalSettings.isAtLeastLollipop) {
            try {
                // A null platform result returns the input unchanged. An IllegalStateException
                // falls through to libphonenumber, which is also used before Lollipop.
                String formatted = android.telephony.PhoneNumberUtils.formatNumberToE164(number, defaultRegion);
                return formatted == null ? number : formatted;
            } catch (IllegalStateException ignored) { }
        }
        return formatNumber(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static boolean numbersMatch(String number1, String number2) {
        return numbersMatch(number1, number2, useNetworkCompare);
    }

    public static boolean numbersMatch(String self, String other, boolean useLegacyComparison) {
        if (self == null || other == null) {
            // Two nulls match; a single null never does.
            return self == other;
        }

        if (!useLegacyComparison) {
            String selfE164 = PhoneNumberUtils.toE164(self);
            String otherE164 = PhoneNumberUtils.toE164(other);

            if (selfE164 == null || otherE164 == null) {
                // either both are null or one of them is null
                return selfE164 == otherE164;
            }
            return selfE164.equals(otherE164);
        } else if (android.telephony.PhoneNumberUtils.compare(android.telephony.PhoneNumberUtils.extractNetworkPortion(self), android.telephony.PhoneNumberUtils.extractNetworkPortion(other))) {
            String selfPostDial = android.telephony.PhoneNumberUtils.extractPostDialPortion(self);
            String otherPostDial = android.telephony.PhoneNumberUtils.extractPostDialPortion(other);
            return TextUtils.isEmpty(selfPostDial) ? TextUtils.isEmpty(otherPostDial) : !TextUtils.isEmpty(otherPostDial) && android.telephony.PhoneNumberUtils.compare(selfPostDial, otherPostDial);
        } else {
            return false;
        }
    }

    /**
     * Moves from NOT_LOADED to LOADING when a background parse starts and to LOADED on the first
     * successful parse.
     */
    private enum LoadStatus {
        NOT_LOADED,
        LOADING,
        LOADED
    }
}
