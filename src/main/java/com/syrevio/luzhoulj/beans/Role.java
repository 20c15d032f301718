/*
 * Serializable group entry with Name, Type, Guid and Title, plus its Orignators under Users; no
 * setters, so callers only read it.
 */
package com.syrevio.luzhoulj.beans;

import java.io.Serializable;
import java.util.List;

public class Role implements Serializable {
	private String Name;
	private String Type;
	private String Guid;
	private String Title;
	private List<Orignators> Users;

	public String getName() {
		return Name;
	}

	public String getType() {
		return Type;
	}

	public String getGuid() {
		return Guid;
	}

	public String getTitle() {
		return Title;
	}

	public List<Orignators> getUsers() {
		return Users;
	}
}
