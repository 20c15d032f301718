/*
 * Holds one button entry of a task: the committing user's id, login and name, the button's id and
 * title, and a list of groups whose users belong to that button.
 */
package com.syrevio.luzhoulj.newui.beans;

import java.util.LinkedList;

public class ButtonsBean {

	private String CommitUserID;
	private String CommitUserLogin;
	private String CommitUserName;
	private String Id;
	private String Title;
	/**
	 * Each group carries its own list of users, so a button leads down to users through its
	 * groups. Unlike GroupsBean, this class is not Serializable.
	 */
	private LinkedList<GroupsBean> Groups;

	public String getCommitUserID() {
		return CommitUserID;
	}

	public void setCommitUserID(String commitUserID) {
		CommitUserID = commitUserID;
	}

	public String getCommitUserLogin() {
		return CommitUserLogin;
	}

	public void setCommitUserLogin(String commitUserLogin) {
		CommitUserLogin = commitUserLogin;
	}

	public String getCommitUserName() {
		return CommitUserName;
	}

	public void setCommitUserName(String commitUserName) {
		CommitUserName = commitUserName;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public LinkedList<GroupsBean> getGroups() {
		return Groups;
	}

	public void setGroups(LinkedList<GroupsBean> groups) {
		Groups = groups;
	}
}
