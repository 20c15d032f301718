/*
 * Read-only user record: avatar URL, display name and login name.
 */
package com.syrevio.luzhoulj.beans;

public class UserInfo {
	private String AvatarUrl;
	private String DisplayName;
	private String LoginName;

	public String getAvatarUrl() {
		return AvatarUrl;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public String getLoginName() {
		return LoginName;
	}
}
