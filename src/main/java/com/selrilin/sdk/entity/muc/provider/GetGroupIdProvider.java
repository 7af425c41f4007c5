/*
 * Parses a reply holding a uri element into a GetGroupID, taking the first text event as the uri.
 */
package com.selrilin.sdk.entity.muc.provider;

import com.selrilin.sdk.entity.muc.packet.GetGroupID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetGroupIdProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
		GetGroupID getGroupID = null;
		boolean done = false;
		while (!done) {

			int eventType = xmlPullParser.next();
			// Any text event ends the loop at once; reaching the closing uri tag first leaves the
			// result null.
			if (eventType == XmlPullParser.TEXT) {
				getGroupID = new GetGroupID(xmlPullParser.getText());
				done = true;
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xmlPullParser.getName().equals("uri")) {
					done = true;
				}
			}

		}
		return getGroupID;
	}
}
