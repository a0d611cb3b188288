/*
 * Wraps one display name as a Smack extension element whose only content is the escaped name text.
 */
package com.synozo.android.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * stanza extension carrying the sender's display name: &lt;username xmlns=""&gt;name&lt;/username&gt;
 */
public class UserNameExtension implements ExtensionElement {
    public static final String ELEMENT = "username";
    public static final String NAMESPACE = "urn:renveto:ext:username";

    private final String userName;

    public UserNameExtension(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // rightAngleBracket ends the opening tag, so the name that follows becomes text content
        // rather than an attribute.
        XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
        // A null name gives an empty element instead of an error. escape turns characters such as
        // < and & into entities, so a name cannot break the stanza.
        if (userName != null) {
            xml.escape(userName);
        }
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
