/*
 * Read-only attachment record. It holds a title, an icon URL and a mobile read URL, the length as
 * an int, a preformatted size string and a created time kept as a string.
 */
package com.syrevio.luzhoulj.beans;

public class AttachMent {
	private String Title;
	private String IconUrl;
	private String MobileReadUrl;
	private int ContentLength;
	private String FileSize;
	private String Created;

	public String getTitle() {
		return Title;
	}

	public String getIconUrl() {
		return IconUrl;
	}

	public String getMobileReadUrl() {
		return MobileReadUrl;
	}

	public int getContentLength() {
		return ContentLength;
	}

	public String getFileSize() {
		return FileSize;
	}

	public String getCreated() {
		return Created;
	}
}
