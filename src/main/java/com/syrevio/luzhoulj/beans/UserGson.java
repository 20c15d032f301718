/*
 * Holds a single UserInfo under Data rather than a list.
 */
package com.syrevio.luzhoulj.beans;

public class UserGson {
	private UserInfo Data;

	public UserInfo getData() {
		return Data;
	}
}
