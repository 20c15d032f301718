package com.syrevio.luzhoulj.newui.beans;

/**
 * Read-only pair of MobileType and Version strings.
 */
public class UpdateBean {
	private String MobileType;
	private String Version;

	public String getMobileType() {
		return MobileType;
	}

	public String getVersion() {
		return Version;
	}
}
