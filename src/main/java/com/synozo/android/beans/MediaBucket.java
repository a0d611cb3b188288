package com.synozo.android.beans;

/**
 * A gallery album: the media of one MediaStore bucket of one media type, with its item count and
 * the path of the item shown as its cover.
 */
public class MediaBucket {

    private final int mediaType;
    private String bucketId;
    private String displayName;
    private String dateTaken;
    private String relativePath;
    private int mediaId;
    private int count;

    public MediaBucket(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaType() { return mediaType; }

    public void setBucketId(String bucketId) { this.bucketId = bucketId; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public void setDateTaken(String dateTaken) { this.dateTaken = dateTaken; }

    public String getRelativePath() { return relativePath; }

    public void setRelativePath(String relativePath) { this.relativePath = relativePath; }

    public void setMediaId(int mediaId) { this.mediaId = mediaId; }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }

    public void incrementCount() { count++; }
}
