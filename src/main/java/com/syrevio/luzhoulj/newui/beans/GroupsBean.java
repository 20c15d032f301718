/*
 * Serializable named group with an ID and the list of users in it, used by ButtonsBean.
 */
package com.syrevio.luzhoulj.newui.beans;

import java.io.Serializable;
import java.util.LinkedList;

public class GroupsBean implements Serializable {

	private String Title;
	private LinkedList<UsersBean> Users;
	private String ID;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public LinkedList<UsersBean> getUsers() {
		return Users;
	}

	public void setUsers(LinkedList<UsersBean> users) {
		Users = users;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}
}
