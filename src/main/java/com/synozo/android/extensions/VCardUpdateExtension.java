/*
 * Builds the XEP-0153 update element for a presence. It is created empty, and the avatar hash is
 * supplied later through setPhotoHash.
 */
package com.synozo.android.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * XEP-0153 presence extension carrying the avatar hash: &lt;x xmlns="vcard-temp:x:update"&gt;&lt;photo&gt;hash&lt;/photo&gt;&lt;/x&gt;
 */
public class VCardUpdateExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "vcard-temp:x:update";

    /**
     * Null until setPhotoHash is called. The field is mutable, so toXML writes whatever value is
     * set at the moment it runs.
     */
    private String photoHash;

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
        // optElement leaves out the photo child while the hash is null, which gives an x element
        // with no content.
        xml.optElement("photo", photoHash);
        return xml.closeElement(ELEMENT);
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
