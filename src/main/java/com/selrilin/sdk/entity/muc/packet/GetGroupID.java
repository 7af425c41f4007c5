/*
 * Builds an IQ whose only child is a bare uri element holding the escaped uri text;
 * GetGroupIdProvider parses the reply into this class.
 */
package com.selrilin.sdk.entity.muc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class GetGroupID extends IQ {

	private String uri;

	public String getUri() {
		return uri;
	}

	public GetGroupID(String uri) {
		this.uri = uri;
	}

	@Override
	public CharSequence getChildElementXML() {
		final XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement("uri");
		xml.rightAngelBracket();
		// Escaping keeps markup characters in the uri from breaking the element.
		xml.append(StringUtils.escapeForXML(this.uri));
		xml.closeElement("uri");
		return xml;
	}

}
