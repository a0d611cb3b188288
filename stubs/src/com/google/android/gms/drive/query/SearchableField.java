// Stand-in for Google Play services' legacy Drive searchable fields: the Drive v3 field names.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final String TITLE = "name";
}
