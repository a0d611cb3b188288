/*
 * Carries a server action for a post as a self-closing post element in its own namespace, with
 * optional action and postId attributes. ServerPostExtensionProvider reads these same attribute
 * names back when a stanza arrives. Both values can be changed through setters before toXML is
 * called.
 */
package com.synozo.android.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * stanza extension carrying a server action for a post
 */

public class ServerPostExtension implements ExtensionElement {
    /**
     * Value the action attribute can take when a post is delisted.
     */
    public static final String ACTION_DELISTED = "delisted";
    public static final String ELEMENT = "post";
    public static final String NAMESPACE = "urn:xmpp:msg:server:posts";
    /**
     * These attribute names are also what ServerPostExtensionProvider looks up, so renaming one
     * here changes both writing and reading.
     */
    public static final String POST_EXTENSION_ATTRIBUTE_ACTION = "action";
    public static final String POST_EXTENSION_ATTRIBUTE_POST_ID = "postId";

    private String postId;
    private String action;

    public ServerPostExtension(String postId, String action) {
        this.postId = postId;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * return &lt;post action="" postId="" /&gt;
     */
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(getElementName())
                .xmlnsAttribute(getNamespace());
        // A null field is left out of the element instead of being written as an empty attribute.
        if (action != null) {
            xml.attribute(POST_EXTENSION_ATTRIBUTE_ACTION, action);
        }
        if (postId != null) {
            xml.attribute(POST_EXTENSION_ATTRIBUTE_POST_ID, postId);
        }
        // No child content is written, so the element closes itself as soon as the attributes are
        // done.
        xml.closeEmptyElement();
        return xml;
    }


    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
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
