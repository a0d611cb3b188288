/*
 * Pairs a media id with its URL for the post_images table. toContentValues writes the two columns,
 * and mapPersistable reads them back by position in SELECT_LIST order. The demo flag and drawable
 * are held in memory only and never reach the table.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class MyPostMedia implements Persistable, Serializable {


    private String postMediaId;
    private String postMediaUrl;

    private boolean demoPost;
    private int demoDrawable;

    public MyPostMedia() {
    }

    public MyPostMedia(String postMediaId, String postMediaUrl){
        this.postMediaId = postMediaId;
        this.postMediaUrl = postMediaUrl;
    }

    /**
     * Index order for mapPersistable: 0 is post_id, 1 is post_url.
     */
    private static final String [] SELECT_LIST = new String[] {
            "post_id",
            "post_url"
    };

    public static final String [] getSelectList() {
        return SELECT_LIST;
    }

    @Override
    public Object getId() {
        return getPostMediaId();
    }

    @Override
    public ContentValues toContentValues() {
        return toContentValues(false);
    }

    @Override
    public ContentValues toContentValues(boolean isPopulateNonDbFields) {
        ContentValues cv = new ContentValues();
        cv.put("post_id", getPostMediaId());
        cv.put("post_url", getPostMediaUrl());

        return  cv;
    }

    @Override
    public String getKeyColumnName() {
        return "post_id";
    }

    @Override
    public String getTableName() {
        return "post_images";
    }

    @Override
    public void setId(long id) {
    }

    @Override
    public void mapPersistable(Cursor c) {

        setPostMediaId(c.getString(0));
        setPostMediaUrl(c.getString(1));

    }

    public String getPostMediaId() {
        return postMediaId;
    }

    public void setPostMediaId(String postMediaId) {
        this.postMediaId = postMediaId;
    }

    public String getPostMediaUrl() {
        return postMediaUrl;
    }

    public boolean isDemoPost() {
        return demoPost;
    }

    public void setDemoPost(boolean demoPost) {
        this.demoPost = demoPost;
    }

    public int getDemoDrawable() {
        return demoDrawable;
    }

    public void setDemoDrawable(int demoDrawable) {
        this.demoDrawable = demoDrawable;
    }

    public void setPostMediaUrl(String postMediaUrl) {

        this.postMediaUrl = postMediaUrl;
    }
}
