/*
 * Turns ISO codes into display names in the device's default language and passes null through as
 * null.
 */
package it.tgs.facesmash.utils;

import java.util.Locale;

public class LocaleUtils {

    public static String formatLanguageForView(String languageIsoCode) {
        return (languageIsoCode != null)?
                (new Locale(languageIsoCode)).getDisplayLanguage() : null;
    }

    /**
     * Fills both parts of the Locale with the same code but reads only the country. For example,
     * "IT" gives "italy" under an English default.
     */
    public static String formatCountryForView(String countryIsoCode) {
        return (countryIsoCode == null)? null : (
        new Locale(countryIsoCode, countryIsoCode)).getDisplayCountry().toLowerCase();
    }
}
