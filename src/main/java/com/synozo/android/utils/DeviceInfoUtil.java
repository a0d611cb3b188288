/*
 * Collects device and SIM details into a DeviceInfo bean and answers country lookups against the
 * R.array.CountryCodes string array. Each lookup reads the whole array, splits every entry on
 * commas and indexes the fields by position, so a short entry throws
 * ArrayIndexOutOfBoundsException. getCurrentLocale turns the SIM country into a Locale. The
 * locale-based lookups, getCountryName and getTopCountryCode use it, the last two to pick one
 * country when several share a dialling code. The scanning methods return an empty string or empty
 * list when nothing matches and log their result at debug level.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renveto.clientapi.bean.DeviceInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.synozo.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceInfoUtil {

    private final static String TAG = DeviceInfoUtil.class.getCanonicalName();


    // Entries of R.array.CountryCodes are read as "dialCode,ISO country,country name"

    public static DeviceInfo getDeviceInfoBean(Context context) {
        // A null context yields null rather than a partly filled bean.
        if (context == null)
            return null;
        DeviceInfo deviceInfo = new DeviceInfo();
        String appDeviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, in which case a fixed placeholder is stored as the ad id
        // instead.
        if (appDeviceId != null)
            deviceInfo.setAppAdId(appDeviceId);
        else
            deviceInfo.setAppAdId("122232");
        final TelephonyManager mTelephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The Firebase instance id fills both the device id and, further down, the MAC-address
        // field of the bean.
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        String deviceID = instanceID.getId();
        deviceInfo.setDeviceId(deviceID);

        deviceInfo.setOperator(mTelephony.getNetworkOperatorName());

        String deviceType = null;

        // Only PHONE_TYPE_GSM gives the "GMS" label; every other phone type, including none or
        // SIP, is recorded as "CDMA".
        if (mTelephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            deviceType = "GMS";
        } else {
            deviceType = "CDMA";
        }
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setDeviceMake(Build.MANUFACTURER);
        deviceInfo.setDeviceModel(Build.MODEL);
        deviceInfo.setPhoneType(deviceType);
        // getSimCountryIso can be empty when the SIM country is unavailable, and that empty value
        // is stored as is.
        deviceInfo.setCountryCode(mTelephony.getSimCountryIso());
        deviceInfo.setDeviceHardwareId(Build.HARDWARE);
        deviceInfo.setDeviceMacAddress(deviceID);
        // If the package lookup fails, the error is logged and the bean is returned without an app
        // version.
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            deviceInfo.setAppVersion(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtility.error(TAG, e);
        }

        return deviceInfo;
    }

    /**
     * Falls back to Locale.US when there is no telephony service or the SIM country is empty.
     * Otherwise it builds an English locale for the SIM country, and the Locale constructor
     * upper-cases the country, so a SIM value "gb" gives getCountry() "GB".
     */
    public static Locale getCurrentLocale(Context context) {
        final TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        Locale locale = Locale.US;
        if (mTelephonyMgr != null) {
            String iso = mTelephonyMgr.getSimCountryIso();
            if (!iso.isEmpty()) {
                locale = new Locale("en", iso);
            }
        }

        return locale;
    }

    public static String getCountryZipCode(Context context) {
        return getCountryZipCode(context, getCurrentLocale(context));
    }

    /**
     * Returns the first field of the first entry whose trimmed second field equals the locale's
     * country, or "" if none match. For example, an entry "44,GB,United Kingdom" with a locale
     * whose country is GB gives "44". The returned field is not trimmed.
     */
    public static String getCountryZipCode(Context context, Locale locale) {
        String CountryZipCode = "";

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[1].trim().equals(locale.getCountry().trim())) {
                CountryZipCode = ccode[0];
                break;
            }
        }

        LogUtility.debug("Locale", "Returning: " + CountryZipCode);
        return CountryZipCode;
    }

    /**
     * Compares the third field with countryName ignoring case and surrounding spaces, so " united
     * kingdom " finds the same entry as "United Kingdom".
     */
    public static String getCountryZipCodeByCountryName(Context context, String countryName) {
        String CountryZipCode = "";

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[2].toLowerCase().trim().equals(countryName.toLowerCase().trim())) {
                CountryZipCode = ccode[0];
                break;
            }
        }

        LogUtility.debug("Locale", "Returning: " + CountryZipCode);
        return CountryZipCode;
    }

    /**
     * Unlike the Locale overload, code is compared as given, without trimming or case folding, so
     * "gb" does not match an entry whose second field is "GB".
     */
    public static String getCountryZipCode(Context context, String code) {
        String CountryZipCode = "";

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[1].trim().equals(code)) {
                CountryZipCode = ccode[0];
                break;
            }
        }

        LogUtility.debug("Locale", "Returning: " + CountryZipCode);
        return CountryZipCode;
    }

    /**
     * Every "+" is removed from phoneCode before matching the first field, so "+44" and "44"
     * behave alike. When several entries share a dialling code, the first one in array order wins.
     */
    public static String getCountryCode(Context context, String phoneCode) {
        String code = "";

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[0].trim().equals(phoneCode.replace("+",""))) {
                code = ccode[1];
                break;
            }
        }

        LogUtility.debug("Locale", "Returning CountryCode: " + code);
        return code;
    }

    /**
     * The value returned is the matched second field itself, so the result is the locale's country
     * when the array lists it and "" otherwise, which makes this a membership test.
     */
    public static String getCountryCode(Context context, Locale locale) {
        String code = "";

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[1].trim().equals(locale.getCountry().trim())) {
                code = ccode[1];
                break;
            }
        }

        LogUtility.debug("Locale", "Returning CountryCode: " + code);
        return code;
    }

    /**
     * Here the argument, after removing "+", is compared with the second field rather than the
     * first, and the third field is returned.
     */
    public static String getCountryDisplayName(Context context, String phoneCode) {
        String code = "";

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[1].trim().equals(phoneCode.replace("+", ""))) {
                code = ccode[2];
                break;
            }
        }

        LogUtility.debug("Locale", "Returning CountryCode: " + code);
        return code;
    }

    /**
     * Collects the second field of every entry whose first field equals code without "+", in array
     * order. A dialling code shared by several countries yields several values, and an unknown
     * code an empty list.
     */
    public static List<String> getAllCountryCode(Context context, String code) {
        ArrayList<String> arrSupportedCountry = new ArrayList<>();

        String[] codes = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < codes.length; i++) {
            String[] ccode = codes[i].split(",");
            if (ccode[0].trim().equals(code.replace("+",""))) {
                arrSupportedCountry.add(ccode[1]);
            }
        }
        LogUtility.debug("Locale", "Returning: " + arrSupportedCountry);
        return arrSupportedCountry;
    }

    /**
     * Returns "" for an empty code or no match, and the display name of the only country when
     * there is one match. With several matches it returns the name equal, ignoring case, to the
     * current locale's display name; for example "+1" with SIM country CA yields Canada's name if
     * CA is among the matches. Otherwise only "+1" falls back to the United States name. Display
     * names use the default locale's language.
     */
    public static String getCountryName(Context context, String code){
        String countryName = "";
        if(!code.isEmpty()){
            List<String> arrSupportedCountry = getAllCountryCode(context,code);
            if(arrSupportedCountry.size() > 1){
                for(String code1:arrSupportedCountry){
                    Locale loc = new Locale("en", code1);
                    String displayCountry = loc.getDisplayCountry();
                    if (getCurrentLocale(context).getDisplayCountry().toLowerCase().equals(displayCountry.toLowerCase())) {
                        return displayCountry;
                    }
                }
                // The literal "+1" is required here, so "1" without a plus gets no fallback even
                // though getAllCountryCode accepts it.
                if(code.equals("+1")){
                    Locale loc = new Locale("en", "US");
                    countryName = loc.getDisplayCountry();
                }

            }else if(arrSupportedCountry.size() > 0){
                Locale loc = new Locale("en", getCountryCode(context,code));
                countryName = loc.getDisplayCountry();
            }
        }
        return countryName;
    }
    /**
     * Makes the same choice as getCountryName but returns the ISO code. With several matches it
     * returns the one equal to the current locale's country ignoring case, else "US" for "+1",
     * else "". With one match it returns getCountryCode's result.
     */
    public static String getTopCountryCode(Context context, String code){
        String countryCode = "";
        if(!code.isEmpty()){
            List<String> arrSupportedCountry = getAllCountryCode(context,code);
            if(arrSupportedCountry.size() > 1){
                for(String code1:arrSupportedCountry){
                    Locale loc = new Locale("en", code1);
                    loc.getDisplayCountry();
                    if (getCurrentLocale(context).getCountry().toLowerCase().equals(code1.toLowerCase())) {
                        return code1;
                    }
                }
                if(code.equals("+1")){
                    Locale loc = new Locale("en", "US");
                    countryCode = loc.getCountry();
                }

            }else if(arrSupportedCountry.size() > 0){
                countryCode = getCountryCode(context,code);
            }
        }
        return countryCode;
    }

    /**
     * Avoids repeating the maker when the model already starts with it; the check is
     * case-sensitive. For example, manufacturer "samsung" and model "SM-X" give "Samsung SM-X".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty input
     * gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Returns ANDROID_ID as read, so it can be null; no placeholder is substituted here as
     * getDeviceInfoBean does.
     */
    public static String getHardwareId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
