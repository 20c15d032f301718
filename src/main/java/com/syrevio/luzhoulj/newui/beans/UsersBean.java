package com.syrevio.luzhoulj.newui.beans;

import java.io.Serializable;

/**
 * Serializable user record with login, name, Id and organization name and no setters; Item rows
 * carry it through setUserbean.
 */
public class UsersBean implements Serializable {
	private String Login;
	private String Name;
	private String Id;
	private String OrganizationName;

	public String getLogin() {
		return Login;
	}

	public String getName() {
		return Name;
	}

	public String getId() {
		return Id;
	}

	public String getOrganizationName() {
		return OrganizationName;
	}
}
