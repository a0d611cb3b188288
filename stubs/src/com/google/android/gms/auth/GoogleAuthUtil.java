// Stand-in for Google Play services' Google sign-in (no Play services app here): signs in the account a setting names, hands out tokens.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** The account that system property "standin.google.account" names (added to Android's AccountManager as
     *  type com.google), else the first com.google account on the device, else null. */
    public static Account signedInAccount(Context context) {
        AccountManager manager = AccountManager.get(context);
        String name = System.getProperty("standin.google.account");
        if (name != null && !name.isEmpty()) {
            Account account = new Account(name, GOOGLE_ACCOUNT_TYPE);
            for (Account a : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) if (a.equals(account)) return a;
            manager.addAccountExplicitly(account, null, null);
            return account;
        }
        Account[] accounts = manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** A token for the account, kept per account (SharedPreferences "standin_google_tokens") until clearToken drops it. */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        boolean known = false;
        for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
            known |= a.name.equals(accountName);
        if (!known) throw new GoogleAuthException("No Google account " + accountName + " on this device");
        SharedPreferences tokens = tokens(context);
        String token = tokens.getString(accountName, null);
        if (token == null) {
            // Google knows whose token it is: here the token carries the account (after the last '.') for the Drive stand-in.
            token = UUID.randomUUID() + "." + Base64.encodeToString(accountName.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            tokens.edit().putString(accountName, token).commit();
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        SharedPreferences tokens = tokens(context);
        for (Map.Entry<String, ?> e : tokens.getAll().entrySet())
            if (e.getValue().equals(token)) tokens.edit().remove(e.getKey()).commit();
    }

    private static SharedPreferences tokens(Context context) {
        return context.getSharedPreferences("standin_google_tokens", Context.MODE_PRIVATE);
    }
}
