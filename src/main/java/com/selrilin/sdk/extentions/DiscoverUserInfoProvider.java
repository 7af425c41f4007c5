/*
 * Parses a user info query reply into a DiscoverUserInfo. It copies the text of each known child
 * element into the matching setter and stops at the closing query tag.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DiscoverUserInfoProvider implements IQProvider{

	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
	
		DiscoverUserInfo discoverInfo = new DiscoverUserInfo();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();

			// Unknown elements are ignored, and missing ones leave the field as DiscoverUserInfo
			// starts it.
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("username")) {
					// nextText reads the element's text and moves past its end tag, so these child
					// end tags never reach the END_TAG branch below.
					String username = parser.nextText();
					discoverInfo.setUsername(username);
					
				} else if (parser.getName().equals("name")) {
					String name = parser.nextText();
					discoverInfo.setName(name);
					
				} else if (parser.getName().equals("email")) {
					String email = parser.nextText();
					discoverInfo.setEmail(email);
					
				}else if (parser.getName().equals("appid")) {
					String appid = parser.nextText();
					discoverInfo.setAppid(appid);
					
				}else if (parser.getName().equals("phone")) {
					String phone = parser.nextText();
					discoverInfo.setPhone(phone);
					
				}else if(parser.getName().equals("creationDate")){
					String creationDate = parser.nextText();
					discoverInfo.setCreationDate(creationDate);
				}else if(parser.getName().equals("modificationDate")){
					String modificationDate = parser.nextText();
					discoverInfo.setModificationDate(modificationDate);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return discoverInfo;
	}

}
