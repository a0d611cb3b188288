// Stand-in for Google Play services' legacy Drive query filters (see com.google.android.gms.drive.Drive): Drive v3 "q" terms.
package com.google.android.gms.drive.query;

public final class Filters {
    public static String eq(String field, String value) {
        return field + " = '" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
