/*
 * Builds a SourcePacketExtension from a source element. It first reads the ssrc attribute, then
 * steps the parser forward, passing each child start tag to a provider and attaching the result as
 * a child, until the element's own end tag. The parsed SSRC is stored on the result just before it
 * is returned. Loop state is kept in instance fields rather than locals.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

import com.synozo.android.utils.LogUtility;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.AbstractPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.colibri.SourcePacketExtension;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class SourcePacketExtensionProvider extends ExtensionElementProvider {


	private static String TAG = SourcePacketExtensionProvider.class
			.getSimpleName();

	private int eventType;
	private boolean done = false;
	private String elementName, namespace;
	private long source;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jivesoftware.smack.provider.ExtensionElementProvider#parse(org.xmlpull
	 * .v1.XmlPullParser, int)
	 */
	@Override
	public Element parse(XmlPullParser parser, int initialDepth)
			throws Exception {
		// Only attributes with a non-null value are copied, so later lookups see just those.
		Map<String, String> mAttributes = new HashMap<String, String>();
		// The parser keeps its loop state in fields, so the flag and the SSRC are reset on every
		// call.
		done = false;
		source = 0;

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeValue(i) != null) {
				mAttributes.put(parser.getAttributeName(i),
						parser.getAttributeValue(i));
			}
		}
		// The value is parsed as a long, so a value like "4294967295" fits. Text that is not a
		// number throws NumberFormatException out of parse. Without the attribute the SSRC stays
		// 0.
		if (mAttributes.containsKey("ssrc"))
			source = Long.parseLong(mAttributes
					.get("ssrc"));

		SourcePacketExtension ssrcPE = new SourcePacketExtension();
		while (!done) {
			ExtensionElementProvider provider;
			eventType = parser.next();
			elementName = parser.getName();
			namespace = parser.getNamespace();
			LogUtility.info(TAG, "Will parse " + elementName + " ns="
					+ namespace);
			if (eventType == XmlPullParser.START_TAG) {
				provider = (ExtensionElementProvider) ProviderManager
						.getExtensionProvider(elementName, namespace);
				ExtensionElement packetExt = null;
				// A "parameter" child always goes to ParameterPacketExtensionProvider, even when
				// ProviderManager holds another provider for it. Other children with no registered
				// provider are skipped.
				if (elementName.equals("parameter")) {
					packetExt = (ParameterPacketExtension) new ParameterPacketExtensionProvider()
							.parse(parser, parser.getDepth());
				} else if (provider != null) {
					packetExt = (ExtensionElement) provider.parse(parser);
				}
				// The child takes the namespace read from its own start tag, but only when it is
				// an AbstractPacketExtension.
				if (namespace != null) {
					if (packetExt instanceof AbstractPacketExtension) {
						((AbstractPacketExtension) packetExt)
								.setNamespace(namespace);
					}
				}
				if (packetExt != null)
					ssrcPE.addChildExtension((PacketExtension) packetExt);
			}
			// The loop ends only at an end tag whose
			// name matches the source element's name, and text events overwrite any earlier text.
			if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals(ssrcPE.getElementName())) {
				done = true;
			}
			if (eventType == XmlPullParser.TEXT) {
				ssrcPE.setText(parser.getText());
			}
			LogUtility.info(TAG, "Done parsing " + elementName);

		}
		// The SSRC is set after the loop, once all children and text are in place.
		ssrcPE.setSSRC(source);
		return ssrcPE;
	}
}
