/*
 * Builds an IQ in the econfig namespace that sends either a configuration version or a named
 * config list of items, chosen by entityType. Items gathered through addItem or addItems are
 * written only in list mode, and the version only in version mode. getItemType hands out a fresh
 * Item so generic code working through IEntity can create and add entries.
 */
package com.selrilin.sdk.extentions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class EntityConfigure extends IQ implements IEntity<EntityConfigure.Item> {

	public static final int TYPE_VERSION = 0;

	public static final int TYPE_LIST = 1;

	/**
	 * Defaults to 0, which is TYPE_VERSION; any value other than the two constants yields an empty
	 * query element.
	 */
	private int entityType;

	private String version = null;

	private final List<Item> items = new LinkedList<Item>();

	public int getEntityType() {
		return entityType;
	}

	@Override
	public Item getItemType() {
		return new Item();
	}

	@Override
	public void addItem(Item item) {
		items.add(item);
	}

	public void setEntityType(int entityType) {
		this.entityType = entityType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * A null collection is ignored; items are appended in iteration order and duplicates are kept.
	 */
	public void addItems(Collection<Item> collection){
		if(collection != null){ 
			for(Item item : collection){
				addItem(item);
			}
		}
	}

	public List<Item> getItems(){
		// Read-only view over the live list, so later additions still appear in it.
		return Collections.unmodifiableList(items);
	}
	
	@Override
	public CharSequence getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<query xmlns=\"http://jabber.org/protocol/econfig\">");
		if (entityType == TYPE_VERSION) {
			sb.append("<version>");
			// A null version still writes an empty version element.
			if (version != null) {
				sb.append(StringUtils.escapeForXML(version));
			}
			sb.append("</version>");
		} else if (entityType == TYPE_LIST) {
			sb.append("<list name=\"config\">");
			if (items != null) {
				for (Item item : items) {
					sb.append(item.toXML());
				}
			}
			sb.append("</list>");
		}
		sb.append("</query>");
		return sb.toString();
	}

	public static class Item {
		private String name;
		private String type;
		private String value;
		private String desc;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public XmlStringBuilder toXML() {
			XmlStringBuilder xml = new XmlStringBuilder();
			xml.halfOpenElement("item");
			// optAttribute skips null values, so an Item with only name set to x gives <item
			// name="x"/>.
			xml.optAttribute("name", name);
			xml.optAttribute("type", type);
			xml.optAttribute("value", value);
			xml.optAttribute("desc", desc);
			xml.closeEmptyElement();
			return xml;
		}
	}

}
