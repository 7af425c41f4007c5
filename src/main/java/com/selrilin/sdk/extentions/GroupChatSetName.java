/*
 * Models the x extension in the set-natural-name namespace that announces a new group name and the
 * member who set it. toXML writes a newNaturalName element and an empty actor element with jid and
 * nick attributes. The nested Provider reads the same shape back into a new instance.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class GroupChatSetName implements PacketExtension {
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "set-natural-name";

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	private String groupName;
	private CMMember owner;

	public GroupChatSetName(String groupName, CMMember owner) {
		this.groupName = groupName;
		this.owner = owner;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public CMMember getOwner() {
		return owner;
	}

	public void setOwner(CMMember owner) {
		this.owner = owner;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT_NAME + " xmlns=\"" + getNamespace() + "\">");
		buf.append("<newNaturalName>").append(StringUtils.escapeForXML(groupName))
				.append("</newNaturalName>");
		// A null member id or nick is written as an empty attribute rather than left out.
		buf.append("<actor jid=\"")
				.append(owner.getMemberId() == null ? "" : StringUtils.escapeForXML(owner.getMemberId()))
				.append("\"");
		buf.append(" nick=\"");
		buf.append(
				owner.getMemberNick() == null ? ""
						: StringUtils.escapeForXML(owner.getMemberNick()))
				.append("\"/>");
		buf.append("</" + ELEMENT_NAME + ">");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser)
				throws Exception {
			boolean done = false;
			String groupName = null;
			CMMember member = null;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("newNaturalName")) {
						// nextText consumes the end tag of newNaturalName, so only the closing x
						// tag stops the loop.
						groupName = parser.nextText();
					} else if (parser.getName().equals("actor")) {
						// The jid attribute passes through SdkUtils.getAddressFromString with
						// false before the member is built; the nick is used as read.
						member = new CMMember(SdkUtils.getAddressFromString(
								parser.getAttributeValue("", "jid"), false),
								parser.getAttributeValue("", "nick"));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("x")) {
						done = true;
					}
				}
			}
			// Fields not found in the element stay null: without an actor element, the owner is
			// null.
			return new GroupChatSetName(groupName, member);
		}
	}
}
