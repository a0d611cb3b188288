/*
 * Represents one row of the "media" table together with the playback and selection state that the
 * screens keep for it. toContentValues turns the stored fields into column values for the
 * database. mapPersistable rebuilds an object from a cursor by column position, following the
 * order of SELECT_LIST. Only the fields written in toContentValues are kept in the database;
 * playing, selection, position, thumbnail, bucket, download id and avatar state live only in
 * memory. Equality and hashing depend only on the id.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;

import com.synozo.android.R;

import java.io.Serializable;

/**
 * <p>
 * This Java Bean is stored into the media table. This is also the base
 * object for all media sending support. For photo, video, we will use the
 * fileType field to know what type of media it is. The media_url column
 * carries the location of the media file.
 * </p>
 * 
 * 
 */
public class Media extends ChatElement implements Serializable, Persistable {

	private static final long serialVersionUID = -9112603688167339242L;

	public static final String PHOTO = "photo";
	public static final String VIDEO = "video";
	public static final String AUDIO = "audio";
	
	/**
	 * mapPersistable reads cursor columns 0 to 17 by position, so a query must select exactly
	 * these columns in this order. Adding a column means changing this list and both mapping
	 * methods together.
	 */
	private static final String[] SELECT_LIST = { Columns.id, Columns.name,
			Columns.file_type, Columns.relative_path, Columns.chat_window_id,
			Columns.is_outgoing, Columns.time, Columns.group_chat_window_id,
			Columns.chat_id, Columns.media_url, Columns.status, Columns.width,
			Columns.height, Columns.caption, Columns.encryption_key,
			Columns.duration, Columns.media_type,Columns.played };
	
	/*
	 * Boolean to determine whether media is currently playing.
	 */
	private boolean playing = false;
	/**
	 * This field and the ones below it are not written by toContentValues and are lost when the
	 * row is reloaded.
	 */
	private boolean isSelected;
	private String thumbnailPath;
	private int currentPosition;
	private boolean played = false;
	private boolean playEnabled;
	private String encyptionKey;
	private String bucket;
	private long downloadId;

	/**
	 * Drawable resource id that is shown only on the placeholder item built by getAddItem.
	 */
	private int imageResourceForAddItem;

	public static String[] getSelectList() {
		return SELECT_LIST;
	}

	/** Returns a new item to be added; type -1 gives the "add photo" item **/
	public static Media getAddItem(long type) {
		Media addItem;
		// A type of -1 gives a placeholder with id -1 and the add_photo drawable. Any other type
		// gives a plain Media that keeps the default id of -11.
		if (type == -1) {
			addItem = new Media();
			addItem.setId(-1);
			addItem.setImageResourceForAddItem(R.drawable.add_photo);
			return addItem;
		}
		return new Media();
	}

	public int getImageResourceForAddItem() {
		return imageResourceForAddItem;
	}

	public void setImageResourceForAddItem(int imageResourceForAddItem) {
		this.imageResourceForAddItem = imageResourceForAddItem;
	}

	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getEncyptionKey() {
		return encyptionKey;
	}

	public void setEncyptionKey(String encyptionKey) {
		this.encyptionKey = encyptionKey;
	}

	/**
	 * Stored by ordinal in the media_type column, so reordering or inserting constants changes
	 * what existing rows mean. A stored value outside the range makes mapPersistable throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public enum FileTypes {
		PHOTO, VIDEO, AUDIO, AVATAR, POST
	};

	public enum FileStatus {
		NOT_STARTED, DOWNLOADED, FAILED, UPLOADED, RUNNING, PROCESSED, MISSING
	}

	private FileTypes fileType = FileTypes.PHOTO;
	private double width = 0.0;
	private double height = 0.0;
	private String caption = "";
	private double duration = 0.0;
	/**
	 * Stays at -11 until setId is called; the placeholder from getAddItem uses -1.
	 */
	private long id = -11;

	public FileTypes getFileType() {
		return fileType;
	}

	public void setFileType(FileTypes fileType) {
		this.fileType = fileType;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean isPlayed() {
		return played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}

	public void setCurrentPosition(int position) {
		currentPosition = position;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setPlayEnabled(boolean isPlayEnabled) {
		this.playEnabled = isPlayEnabled;
	}

	public boolean isPlayEnabled() {
		return playEnabled;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public boolean isAvatar() {
		return isAvatar;
	}

	public void setAvatar(boolean isAvatar) {
		this.isAvatar = isAvatar;
	}


	/**
	 * Column names of the media table, shared by SELECT_LIST, toContentValues and
	 * getKeyColumnName.
	 */
	private static class Columns {
		public static final String id = "id";
		public static final String name = "name";
		public static final String file_type = "file_type";
		public static final String relative_path = "relative_path";
		public static final String chat_window_id = "chat_window_id";
		public static final String is_outgoing = "is_outgoing";
		public static final String time = "time";
		public static final String group_chat_window_id = "group_chat_window_id";
		public static final String chat_id = "chat_id";
		public static final String media_url = "media_url";
		public static final String status = "status";
		static final String width = "width";
		static final String height = "height";
		public static final String caption = "caption";
		public static final String encryption_key = "encryption_key";
		public static final String duration = "duration";
		public static final String media_type = "media_type";
		public static final String played = "played";

	}

	private String name;
	private String fileExtension;
	private String relativePath;
	private boolean isAvatar;
	private String media_url;
	private int status = 0;

	@Override
	public Object getId() {
		return this.id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	@Override
	public ContentValues toContentValues() {
		return toContentValues(false);
	}

	@Override
	public ContentValues toContentValues(boolean includePrimaryKey) {
		ContentValues values = new ContentValues();
		values.put(Columns.name, getName());
		values.put(Columns.file_type, getFileExtension());
		values.put(Columns.relative_path, getRelativePath());
		values.put(Columns.chat_window_id, getChatWindowId());
		values.put(Columns.is_outgoing, isOutgoing());
		values.put(Columns.time, getTime());
		values.put(Columns.group_chat_window_id, getGroupChatWindowId());
		values.put(Columns.chat_id, getChatId());
		values.put(Columns.media_url, getMediaUrl());
		values.put(Columns.status, getStatus());
		values.put(Columns.width, getWidth());
		values.put(Columns.height, getHeight());
		values.put(Columns.caption, getCaption());
		values.put(Columns.encryption_key, getEncyptionKey());
		values.put(Columns.duration, getDuration());
		values.put(Columns.media_type, getFileType().ordinal());
		values.put(Columns.played, isPlayed());
		if(includePrimaryKey){
			values.put(Columns.id, (Long) getId());
		}
		return values;
	}

	@Override
	public void mapPersistable(Cursor cursor) {
		// Each position matches the SELECT_LIST order, for example index 16 is media_type and
		// index 17 is played.
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setFileExtension(cursor.getString(2));
		setRelativePath(cursor.getString(3));
		setChatWindowId(cursor.getLong(4));
		setOutgoing((cursor.getInt(5) == 1) ? true : false);
		setTime(cursor.getLong(6));
		setGroupChatWindowId(cursor.getLong(7));
		setChatId(cursor.getLong(8));
		setMedia_url(cursor.getString(9));
		setStatus(cursor.getInt(10));
		setWidth(cursor.getDouble(11));
		setHeight(cursor.getDouble(12));
		setCaption(cursor.getString(13));
		setEncyptionKey(cursor.getString(14));
		setDuration(cursor.getDouble(15));
		setFileType(FileTypes.values()[cursor.getInt(16)]);		
		setPlayed((cursor.getInt(17) == 1) ? true : false);
	}

	@Override
	public String getTableName() {
		return "media";
	}

	@Override
	public String getKeyColumnName() {
		return Columns.id;
	}

	public String getMediaUrl() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Media)) {
			return false;
		}
		long thisId = (Long) getId();
		long objectId = (Long) ((Media) other).getId();
		return (thisId == objectId);
	}

	@Override
	public int hashCode() {
		// Folds the high and low halves of the 64-bit id into an int, so equal ids always give
		// equal hashes. For id 5 the result is 93 + 5 = 98. For id -1 the halves cancel to 0,
		// which gives 93.
		return 93 + (int) (id ^ (id >>> 32));
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getCaption() {
		// A null caption is replaced by "" and stored, so this getter never returns null and
		// toContentValues writes "" instead of null.
		if (caption == null) {
			caption = "";
		}
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
