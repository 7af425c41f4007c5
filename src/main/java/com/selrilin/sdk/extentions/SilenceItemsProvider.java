/*
 * Parses an IQ result into `SilenceItems` by walking parser events until the end of `query`. The
 * attributes of each `item` start tag are kept, and the item is added when its end tag arrives.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SilenceItemsProvider implements IQProvider {
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		SilenceItems silenceItems = new SilenceItems();
		boolean done = false;
		// Carried from an item's start tag to its end tag; a missing attribute gives null.
		String jid = "";
		String name = "";
		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				jid = parser.getAttributeValue("", "jid");
				name = parser.getAttributeValue("", "name");
				
			} 
			else if(eventType == XmlPullParser.END_TAG && "item".equals(parser.getName())){
				// The item is added on the end tag, so an `item` with child elements still yields
				// exactly one entry.
				SilenceItems.Item defaultItem = new SilenceItems.Item(jid);
				defaultItem.setName(name);
				silenceItems.addItem(defaultItem);
			}
		        	
		    else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
					done = true;
			}
		}            
                    
        return silenceItems;
	}

}
