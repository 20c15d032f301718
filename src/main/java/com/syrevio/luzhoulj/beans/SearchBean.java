/*
 * Read-only search result with Category, Id, Title, read and icon URLs, and UpdateTime. UpdateTime
 * is kept as a string, so any date handling is left to callers.
 */
package com.syrevio.luzhoulj.beans;

public class SearchBean {
	private String Category;
	private String Id;
	private String Title;
	private String ReadUrl;
	private String IconUrl;
	private String UpdateTime;

	public String getCategory() {
		return Category;
	}

	public String getId() {
		return Id;
	}

	public String getTitle() {
		return Title;
	}

	public String getReadUrl() {
		return ReadUrl;
	}

	public String getIconUrl() {
		return IconUrl;
	}

	public String getUpdateTime() {
		return UpdateTime;
	}
}
