/*
 * Looks up ISO country codes by English country name, ignoring case, using a table built once from
 * all ISO countries when the class loads.
 */
package com.synozo.android.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountryCodes {

	static Map<String, Locale> map = new HashMap<String, Locale>();

	static {
		// maps lower-case English country names to their locales
		Locale English = Locale.ENGLISH;
		for (String iso : Locale.getISOCountries()) {
			map.put(new Locale("", iso).getDisplayCountry(English).toLowerCase(), new Locale("", iso));
			LogUtility.debug("ENGLISH COUNTRYCODE:: ", iso + " " + new Locale("", iso).getDisplayCountry(English));
		}
	}

	public static String getCode(String country) {
		Locale locale = map.get(country.toLowerCase());
		// An unknown name gives an empty string, and "France" gives "FR". A null name throws.
		return locale != null ? locale.getCountry() : "";
	}
}
