/*
 * Requests room properties with an IQ whose only child is an empty query element in the
 * getroomproperties namespace; it carries no state.
 */
package com.selrilin.sdk.entity.muc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GetGroupInfo extends IQ {
	public static final String NAMESPACE = "getroomproperties";

	public GetGroupInfo() {
	}

	@Override
	public CharSequence getChildElementXML() {
		final XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement("query");
		xml.xmlnsAttribute(NAMESPACE);
		xml.rightAngelBracket();
		xml.closeElement("query");
		return xml;
	}

}
