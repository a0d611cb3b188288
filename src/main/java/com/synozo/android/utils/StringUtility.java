package com.synozo.android.utils;

import android.app.Activity;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.regex.Pattern;

/**
 * Checks of what users type (e-mail, password, user name, phone number) and small text helpers.
 */
public class StringUtility {

    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /** Passwords: 6 to 30 characters without spaces. */
    private static final Pattern PASSWORD = Pattern.compile("\\S{6,30}");
    /** User names become XMPP user names: 3 to 30 letters, digits, '.', '_' or '-', led by a letter. */
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{2,29}");
    /** A number in international form: an optional '+' and 7 to 15 digits. */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean validateEmailAddress(String email) {
        return isEmailValid(email);
    }

    public static boolean isPasswordValid(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean isUserNameValid(String userName) {
        return userName != null && USER_NAME.matcher(userName).matches();
    }

    public static boolean isPhoneNumberValid(String number) {
        return number != null && PHONE.matcher(number.replace(" ", "").replace("-", "")).matches();
    }

    /**
     * Whether the number, after its dialling code (e.g. "49", as CountryCodes holds it), is a
     * valid number of the region (ISO code, e.g. "DE").
     */
    public static boolean validatePhoneNumber(String regionCode, String code, String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber phone = util.parse("+" + code.replace("+", "") + number, regionCode);
            return regionCode == null || regionCode.isEmpty() ? util.isValidNumber(phone) : util.isValidNumberForRegion(phone, regionCode);
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The number in E.164 form, e.g. "+4915112345678"; as typed when it can't be read.
     */
    public static String formatPhoneNumber(String regionCode, String code, String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse("+" + code.replace("+", "") + number, regionCode), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return code + number;
        }
    }

    public static String getTextResource(Activity activity, int resourceId) {
        return activity.getText(resourceId).toString();
    }

    public static String valueOf(Integer value) {
        return String.valueOf(value);
    }
}
