/*
 * Read-only entry with IconUrl, Title and ViceTitle strings and no setters.
 */
package com.syrevio.luzhoulj.beans;

public class AttentionBean {
	private String IconUrl;
	private String Title;
	private String ViceTitle;

	public String getIconUrl() {
		return IconUrl;
	}

	public String getTitle() {
		return Title;
	}

	public String getViceTitle() {
		return ViceTitle;
	}
}
