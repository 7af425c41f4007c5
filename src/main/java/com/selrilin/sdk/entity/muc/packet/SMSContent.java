/*
 * Builds an IQ carrying SMS text as an escaped content element inside an x element in the sendsms
 * namespace.
 */
package com.selrilin.sdk.entity.muc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class SMSContent extends IQ {
	private String smscontent;

	public SMSContent(String content) {
		this.smscontent = content;
	}

	@Override
	public CharSequence getChildElementXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement("x");
		xml.xmlnsAttribute("sendsms");
		xml.rightAngelBracket();
		xml.openElement("content");
		// Escaping keeps characters such as < or & in the message from ending the element early.
		xml.append(StringUtils.escapeForXML(smscontent));
		xml.closeElement("content");
		xml.closeElement("x");
		return xml;
	}

}
