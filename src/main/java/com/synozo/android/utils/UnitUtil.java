/*
 * Maps a locale's country code to a unit system: US, LR and MM give Imperial, and every other
 * code, including an empty one, gives Metric.
 */
package com.synozo.android.utils;

import java.util.Locale;

public class UnitUtil {

    public enum UnitLocale {
        Imperial,
        Metric
    }

    public static UnitLocale getDefault() {
        return getFrom(Locale.getDefault());
    }

    public static UnitLocale getFrom(Locale locale) {
        String countryISOCode = locale.getCountry();

        if ("US".equals(countryISOCode)) return UnitLocale.Imperial;
        if ("LR".equals(countryISOCode)) return UnitLocale.Imperial;
        if ("MM".equals(countryISOCode)) return UnitLocale.Imperial;

        return UnitLocale.Metric;
    }
}
