/*
 * Holds one shared post as fourteen string fields and turns them into a Smack extension element
 * for a stanza. The constructor takes every field by position. toXML writes the type as an
 * attribute and each other field as a child element, in a fixed order. Each getter returns its
 * stored value unchanged. No field is parsed or checked, so price, coordinates and date travel as
 * whatever text the caller gave.
 */
package com.synozo.android.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * stanza extension carrying a shared post: &lt;post xmlns="" type="header|message"&gt; with one child
 * element per field; PostMessageExtensionProvider reads it back.
 */
public class PostMessageExtension implements ExtensionElement {
    /**
     * Name and namespace together identify this extension in a stanza. XmlStringBuilder(this) in
     * toXML reads them through getElementName and getNamespace to write the opening tag.
     */
    public static final String ELEMENT = "post";
    public static final String NAMESPACE = "urn:xmpp:msg:posts";

    /**
     * The only field written as an attribute of the post element; every other field becomes a
     * child element.
     */
    private final String type;
    private final String postId;
    private final String title;
    private final String description;
    private final String thumb;
    private final String price;
    private final String posterId;
    private final String currency;
    private final String image;
    private final String latitude;
    private final String longitude;
    private final String categoryId;
    private final String parentCategoryId;
    private final String postDate;

    /**
     * All fourteen arguments are plain strings taken by position, so swapping two of them
     * (latitude and longitude, say) still compiles but sends the wrong values. Nothing is
     * validated here.
     */
    public PostMessageExtension(String type, String postId, String title, String description, String thumb,
                                String price, String posterId, String currency, String image, String latitude,
                                String longitude, String categoryId, String parentCategoryId, String postDate) {
        this.type = type;
        this.postId = postId;
        this.title = title;
        this.description = description;
        this.thumb = thumb;
        this.price = price;
        this.posterId = posterId;
        this.currency = currency;
        this.image = image;
        this.latitude = latitude;
        this.longitude = longitude;
        this.categoryId = categoryId;
        this.parentCategoryId = parentCategoryId;
        this.postDate = postDate;
    }

    /**
     * Null fields are left out, so the provider reads them back as null.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute has to come before rightAngleBracket, because an attribute can only be
        // added while the opening tag is still open.
        xml.optAttribute("type", type).rightAngleBracket();
        // optElement escapes its text, so free text such as the title or description can hold
        // markup characters without breaking the stanza.
        xml.optElement("postId", postId);
        xml.optElement("title", title);
        xml.optElement("description", description);
        xml.optElement("thumb", thumb);
        xml.optElement("price", price);
        xml.optElement("posterId", posterId);
        xml.optElement("currency", currency);
        xml.optElement("image", image);
        xml.optElement("latitude", latitude);
        xml.optElement("longitude", longitude);
        xml.optElement("categoryId", categoryId);
        xml.optElement("parentCategoryId", parentCategoryId);
        xml.optElement("postDate", postDate);
        // closeElement appends the matching end tag. The builder itself is the CharSequence that
        // Smack sends.
        return xml.closeElement(ELEMENT);
    }

    public String getType() {
        return type;
    }

    public String getPostId() {
        return postId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getPosterId() {
        return posterId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getImage() {
        return image;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public String getPostDate() {
        return postDate;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
