/*
 * Parses an at-mention x element into an AtMessageExtention by pulling events until the closing x
 * tag. Each names element adds its whole text as one list entry, and an atall element can turn the
 * at-all flag on.
 */
package com.selrilin.sdk.entity.muc.provider;

import com.selrilin.sdk.extentions.AtMessageExtention;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AtMessageProvider implements PacketExtensionProvider {
	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		List<String> atUsernames = new ArrayList<String>();
		boolean atAll = false;
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("names")) {
					// The text is kept whole and not split, so the semicolon-joined form that
					// AtMessageExtention writes arrives as a single entry.
					atUsernames.add(parseNames(parser));
				} else if (parser.getName().equals("atall")) {
					String value = PacketParserUtils.parseElementText(parser);
					// Only the exact text true sets the flag; any other text, or no atall element
					// at all, leaves it false.
					if("true".equals(value)){
						atAll = true;
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("x")) {
					done = true;
				}
			}
		}
		AtMessageExtention atMessageExtention = new AtMessageExtention(
				atUsernames);
		atMessageExtention.setAtAll(atAll);
		return atMessageExtention;
	}

	private String parseNames(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		return PacketParserUtils.parseElementText(parser);
	}

}
