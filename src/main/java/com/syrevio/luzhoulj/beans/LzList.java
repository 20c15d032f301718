/*
 * Read-only list entry holding ID, ItemType, Title, read and icon URLs, and ViceTitle. IsParent
 * and IsUnRead are booleans and UnReadCount is an int here, unlike the string UnReadCount in Data.
 * The getters keep the Is prefix, as in isIsParent.
 */
package com.syrevio.luzhoulj.beans;

public class LzList {
	private String ID;
	private String ItemType;
	private String Title;
	private String ReadUrl;
	private String IconUrl;
	private String ViceTitle;
	private boolean IsParent;
	private int UnReadCount;
	private boolean IsUnRead;

	public String getID() {
		return ID;
	}

	public String getItemType() {
		return ItemType;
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

	public String getViceTitle() {
		return ViceTitle;
	}

	public boolean isIsParent() {
		return IsParent;
	}

	public int getUnReadCount() {
		return UnReadCount;
	}

	public boolean isIsUnRead() {
		return IsUnRead;
	}
}
