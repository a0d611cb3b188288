/*
 * Contract for beans kept in a local table: key column, table name, row values out, and cursor
 * rows mapped back in.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

public interface Persistable {

    Object getId();

    void setId(long id);

    ContentValues toContentValues();

    ContentValues toContentValues(boolean isPopulateNonDbFields);

    String getKeyColumnName();

    String getTableName();

    void mapPersistable(Cursor c);

}
