/*
 * Models the file message x extension that describes an attachment, a rich link or a location. One
 * constructor sets up a file from a name and type; the other sets up a rich link from title, site,
 * summary and icon with type 13. Setters then add links, length, duration, dimensions and
 * coordinates. toXML always writes fileType and writes each other field only when it holds a
 * value, judged against empty strings or the defaults -1 and -10000.
 */
package com.selrilin.sdk.extentions;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class defines the <x/> element describing a file message.
 * 
 */
public class FileMessageExtention implements PacketExtension {
	/**
	 * Other extensions here also use the x element name; the namespace tells them apart.
	 */
	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "jabber:x:fileMessageExtention";
	public static final String SMALL = "small_link";
	public static final String MIDDLE = "middle_link";
	public static final String LARGE = "large_link";
	public static final String ORIGINAL = "original_link";

	public static final String FILELENGTH = "fileLength";
	public static final String FILETYPE = "fileType";
	public static final String FILENAME = "fileName";

	// ADD RICH TEXT EXT
	public static final String TITLE = "title";
	public static final String WEBSITE = "webSite";
	public static final String SUMMARY = "summary";
	public static final String ICONURL = "iconUrl";

	// ADD DURATION AND SIZE
	public static final String DURATION = "duration";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";

	// add position location
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String LOCATION_DESC = "location_desc";
	public static final String MEASURE = "measure";

	/**
	 * -1 marks length, duration, type and pixel sizes as unset; toXML skips the optional ones
	 * while they keep it.
	 */
	private long fileLength = -1;
	private String fileName;
	private int duration = -1;
	private int fileType = -1;
	private int width = -1;// 像素宽
	private int height = -1;// 像素高

	private String title;
	private String webSite;
	private String summary;
	private String iconUrl;

	/**
	 * -10000 marks latitude and longitude as unset; toXML writes coordinates only when both are
	 * strictly above it.
	 */
	private double latitude = -10000;// 纬度
	private double longitude = -10000;// 经度
	private String locationDesc;// 位置描述

	private String small_link, middle_link, large_link;
	private String original_link;

	/**
	 * Leaves the link, size and location fields unset; setters fill them before toXML.
	 */
	public FileMessageExtention(String fileName, int fileType) {
		this.fileName = fileName;
		this.fileType = fileType;
	}

	public FileMessageExtention(String title, String webSite, String summary,
			String iconUrl) {
		this.title = title;
		this.webSite = webSite;
		this.summary = summary;
		this.iconUrl = iconUrl;
		// Rich link messages get fileType 13 here; the file constructor takes the type from the
		// caller instead.
		fileType = 13;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public String getFileName() {
		return fileName;
	}

	public String getOriginal_link() {
		return original_link;
	}

	public String getSmall_link() {
		return small_link;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setSmall_link(String small_link) {
		this.small_link = small_link;
	}

	public String getMiddle_link() {
		return middle_link;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setOriginal_link(String original_link) {
		this.original_link = original_link;
	}

	public void setMiddle_link(String middle_link) {
		this.middle_link = middle_link;
	}

	public String getLarge_link() {
		return large_link;
	}

	public void setLarge_link(String large_link) {
		this.large_link = large_link;
	}

	public void setLatitude(double lat) {
		this.latitude = lat;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public void setLongitude(double longi) {
		this.longitude = longi;
	}

	public double getlongitude() {
		return this.longitude;
	}

	public void setLocationDesc(String desc) {
		this.locationDesc = desc;
	}

	public String getLocationDesc() {
		return this.locationDesc;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"")
				.append(NAMESPACE).append("\">");
		// fileType has no unset check and is always written.
		buf.append("<" + FILETYPE + ">").append(fileType).append("</" + FILETYPE + ">");
		// TextUtils.isEmpty treats null and zero-length strings alike, so neither writes an
		// element.
		if (!TextUtils.isEmpty(fileName)) {
			buf.append("<" + FILENAME + ">");
			buf.append(StringUtils.escapeForXML(fileName));
			buf.append("</" + FILENAME + ">");
		}

		// Links go out in the order original, large, middle, small, each one escaped.
		if (!TextUtils.isEmpty(original_link)) {
			buf.append("<" + ORIGINAL + ">").append(StringUtils.escapeForXML(original_link)).append("</" + ORIGINAL + ">");
		}

		if (!TextUtils.isEmpty(large_link)) {
			buf.append("<" + LARGE + ">").append(StringUtils.escapeForXML(large_link)).append("</" + LARGE + ">");
		}

		if (!TextUtils.isEmpty(middle_link)) {
			buf.append("<" + MIDDLE + ">").append(StringUtils.escapeForXML(middle_link)).append("</" + MIDDLE + ">");
		}

		if (!TextUtils.isEmpty(small_link)) {
			buf.append("<" + SMALL + ">").append(StringUtils.escapeForXML(small_link)).append("</" + SMALL + ">");
		}

		// A fileLength of 0 is still written; only exactly -1 is skipped.
		if (fileLength != -1) {
			buf.append("<" + FILELENGTH + ">").append(fileLength)
					.append("</" + FILELENGTH + ">");
		}

		if (duration != -1) {
			buf.append("<" + DURATION + ">").append(duration)
					.append("</" + DURATION + ">");
		}

		// Width and height go out only as a pair: for example, width 640 with height left at -1
		// writes neither.
		if (width != -1 && height != -1) {
			buf.append("<" + WIDTH + ">").append(width).append("</" + WIDTH + ">");
			buf.append("<" + HEIGHT + ">").append(height).append("</" + HEIGHT + ">");
		}

		// Both must be set: latitude 39.9 with longitude still at -10000 writes no coordinates,
		// and a value of exactly -10000 counts as unset.
		if (latitude > -10000 && longitude > -10000) {
			buf.append("<" + LATITUDE + ">").append(latitude)
					.append("</" + LATITUDE + ">");
			buf.append("<" + LONGITUDE + ">").append(longitude)
					.append("</" + LONGITUDE + ">");
		}

		// Only null is checked here, so an empty description still writes an empty location_desc
		// element.
		if (locationDesc != null) {
			buf.append("<" + LOCATION_DESC + ">");
			buf.append(StringUtils.escapeForXML(locationDesc));
			buf.append("</" + LOCATION_DESC + ">");
		}

		// The rich link fields follow the location block and are escaped like the file fields.
		if (!TextUtils.isEmpty(title)) {
			buf.append("<" + TITLE + ">");
			buf.append(StringUtils.escapeForXML(title));
			buf.append("</" + TITLE + ">");
		}

		if (!TextUtils.isEmpty(webSite)) {
			buf.append("<" + WEBSITE + ">");
			buf.append(StringUtils.escapeForXML(webSite));
			buf.append("</" + WEBSITE + ">");
		}

		if (!TextUtils.isEmpty(summary)) {
			buf.append("<" + SUMMARY + ">");
			buf.append(StringUtils.escapeForXML(summary));
			buf.append("</" + SUMMARY + ">");
		}

		if (!TextUtils.isEmpty(iconUrl)) {
			buf.append("<" + ICONURL + ">");
			buf.append(StringUtils.escapeForXML(iconUrl));
			buf.append("</" + ICONURL + ">");
		}

		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}
}
