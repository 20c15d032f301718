/*
 * Category entry with text and an icon URL. UnReadCount is a string and is the only field callers
 * can change, through setUnReadCount.
 */
package com.syrevio.luzhoulj.beans;

public class Data {
	private String Category;
	private String Text;
	private String IconUrl;
	private String UnReadCount;

	public String getCategory() {
		return Category;
	}

	public String getText() {
		return Text;
	}

	public String getIconUrl() {
		return IconUrl;
	}

	public String getUnReadCount() {
		return UnReadCount;
	}

	public void setUnReadCount(String unReadCount) {
		UnReadCount = unReadCount;
	}
}
