/*
 * Maps one row of the broadcast_user table, which links a broadcast chat window id to a user chat
 * window id. mapPersistable reads a row in SELECT_LIST order and toContentValues writes one. The
 * user chat window id serves as the key.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class BroadCastUser implements Persistable, Serializable {

    private static final long serialVersionUID = 9189811004248435973L;

    /**
     * The column order here must match the indexes mapPersistable reads: 0 is the broadcast window
     * id and 1 is the user window id.
     */
    private static final String SELECT_LIST[] = {
        "broadcast_chat_window_id",
        "user_chat_window_id",
    };

    public static final String[] getSelectList() {
        return SELECT_LIST;
    }

    /**
     * Both ids stay at -1 until they are set or mapped from a cursor, so an unfilled instance
     * never looks like id 0.
     */
    private long userChatWindowId = -1;
    private long broadCastuserChatWindowId =-1;

    @Override
    public Object getId() {
        return userChatWindowId;
    }

    public BroadCastUser() {

    }


    @Override
    public String toString() {
        return "BroadCastUser [userChatWindowId=" + userChatWindowId
                + ", broadCastuserChatWindowId=" + broadCastuserChatWindowId
                + "]";
    }

    @Override
    public ContentValues toContentValues() {
        return toContentValues(false);
    }

    @Override
    public ContentValues toContentValues(boolean includeId) {
        ContentValues cv = new ContentValues();
        cv.put("broadcast_chat_window_id", getBroadCastWindowId());
        cv.put("user_chat_window_id",getUserChatWindowId());
        return cv;
    }

    @Override
    public void mapPersistable(Cursor c) {
    	setBroadCastWindowId(c.getLong(0));
    	setUserChatWindowId(c.getLong(1));
    }

    public long getUserChatWindowId() {
        return userChatWindowId;
    }

    public void setUserChatWindowId(long userChatWindowId) {
        this.userChatWindowId = userChatWindowId;
    }

    public long getBroadCastWindowId(){
    	return broadCastuserChatWindowId;
    }

    public void setBroadCastWindowId(long broadCastuserChatWindowId){
    	this.broadCastuserChatWindowId = broadCastuserChatWindowId;
    }

    @Override
    public String getKeyColumnName() {
        return "user_chat_window_id";
    }

    @Override
    public String getTableName() {
        return "broadcast_user";
    }

    @Override
    public void setId(long id) {
        // The key is the user chat window id, so a generated id is ignored.
    }

}
