/*
 * Holds one post as used on the device and converts it between four forms. It reads and writes a
 * JSON string (fromJson/toJson) and an Android Parcel (the Parcel constructor and writeToParcel,
 * which must keep the same field order). It also maps a row of the my_post table, written by
 * toContentValues and read back by mapPersistable by column position from SELECT_LIST, and it
 * copies server response objects. Most post fields live in the inherited PostFound, while this
 * class adds local flags, an icon path and a demo-post kind. The kind is stored as its enum
 * ordinal.
 */
package com.synozo.android.beans;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.renveto.posting.clientapi.beans.response.PostFound;
import com.renveto.posting.clientapi.beans.response.UserPost;
import com.synozo.android.activities.IBaseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPost extends PostFound implements Parcelable,Persistable,Serializable, IBaseObject{


    /**
     * Keys of the JSON form, shared by fromJson and toJson, so renaming one changes the format in
     * both directions.
     */
    private static final String TITLE = "title";
    private static final String POST_ID = "postId";
    private static final String POSTER_ID = "posterId";
    private static final String PRICE = "price";
    private static final String POST_THUMB = "postThumb";
    private static final String IMAGE = "image";
    private static final String TYPE = "type";
    private static final String CURRENCY = "currency";
    private static final String DESC = "desc";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String CATEGORY_ID = "categoryId";
    private static final String PARENET_CATEGORY_ID = "parentCategoryId";
    private static final String POST_DATE = "postDate";

    private String messageType;

    /**
     * Carried only in the parcel, not in the table or the JSON form.
     */
    private boolean header;

    /**
     * Picture path shown for the post; the server-object constructors fill it from the first
     * image.
     */
    private String iconPath;

    private PostCategory postCategory;

    private String thumb;

    private int demoDrawable;

    public void setObjectType(OBJECT_TYPE objectType) {
        this.objectType = objectType;
    }

    @Override
    public OBJECT_TYPE getObjectType() {
        return objectType;
    }

    /**
     * Stays BASE_OBJECT until setObjectType is called.
     */
    private OBJECT_TYPE objectType = OBJECT_TYPE.BASE_OBJECT;

    /**
     * The ordinals of these values are written to the table and the parcel, so reordering them
     * would change the meaning of stored data and new values belong at the end.
     */
    public enum DemoPostType {NonDemoPost, BeFirstToPost, ViewDetailOfPost, SamplePost, NeighbourPost}

    public MyPost() {
    }

    /**
     * Column order here is the index contract for mapPersistable: index 0 is post_id, 24 is
     * demo_post and 25 is rowid, SQLite's built-in row key, which toContentValues never writes.
     */
    private static final String [] SELECT_LIST = new String[] {
            "post_id",
            "category_id",
            "heading",
            "description",
            "amount",
            "currency",
            "latitude",
            "longitude",
            "keywords",
            "city",
            "state",
            "country",
            "poster_id",
            "like_count",
            "seen_count",
            "flag_count",
            "post_date",
            "offer",
            "favorite",
            "delist",
            "show_location",
            "parent_category_id",
            "disabled",
            "delist_date",
            "demo_post",
            "rowid"
    };

    public int getDemoDrawable() {
        return demoDrawable;
    }

    public void setDemoDrawable(int demoDrawable) {
        this.demoDrawable = demoDrawable;
    }

    /**
     * Builds a post without a server object from just these fields; everything else keeps its
     * default, and getDemoPost then returns the given kind.
     */
    public MyPost(String postId, String heading, String desc, double price, String currency, double latitude, double longitude, long postDate, long delistDate, DemoPostType demoPostType, int demoDrawable) {
        setPostId(postId);
        setHeading(heading);
        setDescription(desc);
        setAmount(price);
        setCurrency(currency);
        setLatitude(latitude);
        setLongitude(longitude);
        setPostDate(postDate);
        setDelistDate(delistDate);
        setDemoPost(demoPostType);
        this.demoDrawable = demoDrawable;
    }

    /**
     * Filled only from the rowid column in mapPersistable; it is not parceled or put in JSON.
     */
    private long rowId;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }


    public String getThumb() {
        return thumb;
    }

    /**
     * Reads only the keys that are present, so a missing key leaves that field at its default. A
     * JSONException, for example from malformed text or a non-numeric price, stops reading and
     * returns the post with whatever was set before it, so bad input yields a mostly empty post
     * rather than null.
     */
    public static MyPost fromJson(String json){
        MyPost post = new MyPost();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(POST_ID)){
                post.setPostId(jsonObject.getString(POST_ID));
            }
            if (jsonObject.has(POSTER_ID)){
                post.setPosterId(jsonObject.getString(POSTER_ID));
            }
            if (jsonObject.has(PRICE)){
                post.setAmount(jsonObject.getDouble(PRICE));
            }
            if (jsonObject.has(TITLE)){
                post.setHeading(jsonObject.getString(TITLE));
            }
            if (jsonObject.has(IMAGE)){
                // The image key feeds iconPath, matching what toJson writes under it.
                post.setIconPath(jsonObject.getString(IMAGE));
            }
            if (jsonObject.has(POST_THUMB)){
            }
            if (jsonObject.has(TYPE)){
            }
            if (jsonObject.has(CURRENCY)){
                post.setCurrency(jsonObject.getString(CURRENCY));
            }
            if (jsonObject.has(DESC)){
                post.setDescription(jsonObject.getString(DESC));
            }
            if (jsonObject.has(LATITUDE)){
                // getDouble also accepts the numeric strings toJson writes, so "51.5" is read back
                // as 51.5.
                post.setLatitude(jsonObject.getDouble(LATITUDE));
            }
            if (jsonObject.has(LONGITUDE)){
                post.setLongitude(jsonObject.getDouble(LONGITUDE));
            }
            if (jsonObject.has(CATEGORY_ID)){
                post.setCategoryId(jsonObject.getString(CATEGORY_ID));
            }
            if (jsonObject.has(PARENET_CATEGORY_ID)){
                post.setParentCategoryId(jsonObject.getString(PARENET_CATEGORY_ID));
            }
            if (jsonObject.has(POST_DATE)){
                post.setPostDate(jsonObject.getLong(POST_DATE));
            }
        } catch (JSONException e) {
        }
        return post;
    }

    /**
     * Returns null only if JSONObject rejects a value; put refuses NaN or infinite doubles, so a
     * NaN amount makes the whole result null.
     */
    public static String toJson(MyPost post){

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(POST_ID,post.getPostId());
            jsonObject.put(POSTER_ID,post.getPosterId());
            jsonObject.put(PRICE,post.getAmount());
            jsonObject.put(TITLE,post.getHeading());
            jsonObject.put(IMAGE,post.getIconPath());
            // Both image and postThumb carry iconPath; the thumb field is not written.
            jsonObject.put(POST_THUMB,post.getIconPath());
            jsonObject.put(TYPE,post.getMessageType());
            jsonObject.put(CURRENCY,post.getCurrency());
            jsonObject.put(DESC,post.getDescription());
            // Latitude, longitude and post date go out as strings, e.g. 51.5 becomes "51.5", and
            // fromJson's getDouble and getLong parse them back.
            jsonObject.put(LATITUDE,String.valueOf(post.getLatitude()));
            jsonObject.put(LONGITUDE,String.valueOf(post.getLongitude()));
            jsonObject.put(CATEGORY_ID,post.getCategoryId());
            jsonObject.put(PARENET_CATEGORY_ID,post.getParentCategoryId());
            jsonObject.put(POST_DATE,String.valueOf(post.getPostDate()));
            return jsonObject.toString();

        } catch (JSONException e) {
        }
        return null;

    }

    /**
     * Copies the shared fields through the PostFound constructor, then overwrites favorite, delist
     * and disabled with the user's own flags, so isProhibited no longer decides the last two.
     */
    public MyPost(UserPost userPost) {
        this((PostFound) userPost);
        setFavorite(userPost.isFavorite());
        setDelist(userPost.isDelisted());
        setDisabled(userPost.isBlocked());
    }

    /**
     * Field-by-field copy in which disabled and delist both mirror isProhibited; local flags such
     * as favorite, offer and the demo kind keep their defaults.
     */
    public MyPost(PostFound postFound) {
        super();

        setPostId(postFound.getPostId());
        setCategoryId(postFound.getCategoryId());
        setParentCategoryId(postFound.getParentCategoryId());
        setImages(postFound.getImages());
        setHeading(postFound.getHeading());
        setDescription(postFound.getDescription());
        setAmount(postFound.getAmount());
        setCurrency(postFound.getCurrency());
        setLatitude(postFound.getLatitude());
        setLongitude(postFound.getLongitude());
        setApproxLatitude(postFound.getApproxLatitude());
        setApproxLongitude(postFound.getApproxLongitude());
        setKeywords(postFound.getKeywords());
        setCity(postFound.getCity());
        setState(postFound.getState());
        setCountry(postFound.getCountry());
        setPosterId(postFound.getPosterId());
        setLikeCount(postFound.getLikeCount());
        setSeenCount(postFound.getSeenCount());
        setFlagCount(postFound.getFlagCount());
        setPostDate(postFound.getPostDate());
        setShowActualLocation(postFound.isShowActualLocation());
        setDisabled(postFound.isProhibited());
        setDelist(postFound.isProhibited());
        // A null or empty image list leaves iconPath null.
        if (postFound.getImages() != null && postFound.getImages().size() > 0)
            setIconPath(postFound.getImages().get(0));
        setPostType(postFound.getPostType());
    }

    /**
     * Same copy as the PostFound constructor except that the post type is not taken over.
     */
    public MyPost(MyPostFound postFound) {
        super();

        setPostId(postFound.getPostId());
        setCategoryId(postFound.getCategoryId());
        setParentCategoryId(postFound.getParentCategoryId());
        setImages(postFound.getImages());
        setHeading(postFound.getHeading());
        setDescription(postFound.getDescription());
        setAmount(postFound.getAmount());
        setCurrency(postFound.getCurrency());
        setLatitude(postFound.getLatitude());
        setLongitude(postFound.getLongitude());
        setApproxLatitude(postFound.getApproxLatitude());
        setApproxLongitude(postFound.getApproxLongitude());
        setKeywords(postFound.getKeywords());
        setCity(postFound.getCity());
        setState(postFound.getState());
        setCountry(postFound.getCountry());
        setPosterId(postFound.getPosterId());
        setLikeCount(postFound.getLikeCount());
        setSeenCount(postFound.getSeenCount());
        setFlagCount(postFound.getFlagCount());
        setPostDate(postFound.getPostDate());
        setShowActualLocation(postFound.isShowActualLocation());
        setDisabled(postFound.isProhibited());
        setDelist(postFound.isProhibited());
        if (postFound.getImages() != null && postFound.getImages().size() > 0)
            setIconPath(postFound.getImages().get(0));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one method must
     * be mirrored in the other or every later field is read as the wrong type. Approximate
     * coordinates, rowId, message type and object type are not in the parcel.
     */
    public MyPost(Parcel input) {

        setPostId(input.readString());
        setCategoryId(input.readString());
        setParentCategoryId(input.readString());
        // imageList is already an empty list here because field initializers run before the
        // constructor body; readList appends into it.
        input.readList(imageList, List.class.getClassLoader());
        setImages(imageList);
        setHeading(input.readString());
        setDescription(input.readString());
        setAmount(input.readDouble());
        setCurrency(input.readString());
        setLatitude(input.readDouble());
        setLongitude(input.readDouble());
        setKeywords(input.readString());
        setCity(input.readString());
        setState(input.readString());
        setCountry(input.readString());
        setPosterId(input.readString());
        setLikeCount(input.readInt());
        setSeenCount(input.readInt());
        setFlagCount(input.readInt());
        setOffer(input.readByte() != 0);
        setFavorite(input.readByte() != 0);
        setDelist(input.readByte() != 0);
        setShowActualLocation(input.readByte() != 0);
        setPostDate(input.readLong());
        setIconPath(input.readString());
        setDisabled(input.readByte() != 0);
        setDelistDate(input.readLong());
        // The int is an ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        setDemoPost(DemoPostType.values()[input.readInt()]);
        setHeader(input.readByte() != 0);
        setDemoDrawable(input.readInt());
        setPostType(input.readString());


    }

    public static final String [] getSelectList() {
        return SELECT_LIST;
    }

    @Override
    public Object getId() {
        return getPostId();
    }

    @Override
    public ContentValues toContentValues() {
        return toContentValues(false);
    }

    @Override
    public ContentValues toContentValues(boolean isPopulateNonDbFields) {
        ContentValues cv = new ContentValues();
        cv.put("post_id", getPostId());
        cv.put("category_id", getCategoryId());
        cv.put("heading", getHeading());
        cv.put("description", getDescription());
        cv.put("amount", getAmount());
        cv.put("currency", getCurrency());
        cv.put("latitude", getLatitude());
        cv.put("longitude", getLongitude());
        cv.put("keywords", getKeywords());
        cv.put("city", getCity());
        cv.put("state", getState());
        cv.put("country", getCountry());
        cv.put("poster_id", getPosterId());
        cv.put("like_count", getLikeCount());
        cv.put("seen_count", getSeenCount());
        cv.put("flag_count", getFlagCount());
        cv.put("post_date", getPostDate());
        cv.put("offer", isOffer() ? 1 : 0);
        cv.put("favorite", isFavorite() ? 1 : 0);
        cv.put("delist", isDelist() ? 1 : 0);
        cv.put("show_location", isShowActualLocation() ? 1 : 0);
        cv.put("parent_category_id", getParentCategoryId());
        cv.put("disabled", isDisabled() ? 1 : 0);
        cv.put("delist_date", getDelistDate());
        // getDemoPost maps a null kind to NonDemoPost, so such a post stores 0.
        cv.put("demo_post", getDemoPost().ordinal());

        return cv;
    }

    @Override
    public String getKeyColumnName() {
        return "post_id";
    }

    @Override
    public String getTableName() {
        return "my_post";
    }

    @Override
    public void setId(long id) {
    }

    @Override
    public void mapPersistable(Cursor c) {
         setPostId(c.getString(0));
        setCategoryId(c.getString(1));
        setHeading(c.getString(2));
        setDescription(c.getString(3));
        setAmount(c.getDouble(4));
        setCurrency(c.getString(5));
        setLatitude(Double.parseDouble(c.getString(6)));
        setLongitude(Double.parseDouble(c.getString(7)));
        setKeywords(c.getString(8));
        setCity(c.getString(9));
        setState(c.getString(10));
        setCountry(c.getString(11));
        setPosterId(c.getString(12));
        setLikeCount(Integer.parseInt(c.getString(13)));
        setSeenCount(Integer.parseInt(c.getString(14)));
        setFlagCount(Integer.parseInt(c.getString(15)));
        setPostDate(Long.parseLong(c.getString(16)));
        // A flag is true only when the stored value is 1; any other number reads as false.
        setOffer(c.getInt(17) == 1);
        setFavorite(c.getInt(18) == 1);
        setDelist(c.getInt(19) == 1);
        setShowActualLocation(c.getInt(20) == 1);
        setParentCategoryId(c.getString(21));
        setDisabled(c.getInt(22) == 1);
        setDelistDate(Long.parseLong(c.getString(23)));
        setDemoPost(DemoPostType.values()[c.getInt(24)]);
        setRowId(c.getLong(25));

    }

    /**
     * Android uses this to rebuild posts, and arrays of them, through the Parcel constructor.
     */
    public static final Creator<MyPost> CREATOR = new Creator<MyPost>() {
        public MyPost createFromParcel(Parcel in) {
            return new MyPost(in);
        }

        public MyPost[] newArray(int size) {
            return new MyPost[size];
        }
    };

    /**
     * Scratch list that the Parcel constructor fills and passes to setImages.
     */
    private List<String> imageList = new ArrayList<>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPostId());
        dest.writeString(getCategoryId());
        dest.writeString(getParentCategoryId());
        dest.writeList(getImages());
        dest.writeString(getHeading());
        dest.writeString(getDescription());
        dest.writeDouble(getAmount());
        dest.writeString(getCurrency());
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeString(getKeywords());
        dest.writeString(getCity());
        dest.writeString(getState());
        dest.writeString(getCountry());
        dest.writeString(getPosterId());
        dest.writeInt(getLikeCount());
        dest.writeInt(getSeenCount());
        dest.writeInt(getFlagCount());
        dest.writeByte((byte) (isOffer() ? 1 : 0));
        dest.writeByte((byte) (isFavorite() ? 1 : 0));
        dest.writeByte((byte) (isDelist() ? 1 : 0));
        dest.writeByte((byte) (isShowActualLocation() ? 1 : 0));
        dest.writeLong(getPostDate());
        dest.writeString(getIconPath());
        dest.writeByte((byte) (isDisabled() ? 1 : 0));
        dest.writeLong(getDelistDate());
        dest.writeInt(getDemoPost().ordinal());
        dest.writeByte((byte) (isHeader() ? 1 : 0));
        dest.writeInt(getDemoDrawable());
        dest.writeString(getPostType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setIconPath(String iconPath) {

        this.iconPath = iconPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setMessageType(String msgType) {
        messageType = msgType;

    }

    public String getMessageType() {
        return messageType;
    }

    boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    boolean delist;

    public boolean isDelist() {
        return delist;
    }

    public void setDelist(boolean delist) {
        this.delist = delist;
    }

    boolean offer;

    public boolean isOffer() {
        return offer;
    }

    public void setOffer(boolean offer) {
        this.offer = offer;
    }

    /**
     * BeFirstToPost, ViewDetailOfPost and SamplePost count as demo posts; NeighbourPost and
     * NonDemoPost do not.
     */
    public boolean isSamplePost() {
        return demoPost == DemoPostType.SamplePost;
    }

    public boolean isDemoPost() {
        return demoPost == DemoPostType.BeFirstToPost || demoPost == DemoPostType.ViewDetailOfPost || demoPost == DemoPostType.SamplePost;

    }

    /**
     * Returns NonDemoPost for a null kind, so the ordinal writers always have a value.
     */
    public DemoPostType getDemoPost() {
        return demoPost == null ? DemoPostType.NonDemoPost : demoPost;
    }

    public void setDemoPost(DemoPostType demoPost) {
        this.demoPost = demoPost;
    }

    DemoPostType demoPost;

    public PostCategory getPostCategory() {
        return postCategory;
    }

    public void setPostCategory(PostCategory postCategory) {
        this.postCategory = postCategory;
    }


    public long getDelistDate() {
        return delistDate;
    }

    public void setDelistDate(long delistDate) {
        this.delistDate = delistDate;
    }

    /**
     * Kept in delist_date and the parcel, but not copied from server objects or JSON.
     */
    long delistDate;


    boolean disabled;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
