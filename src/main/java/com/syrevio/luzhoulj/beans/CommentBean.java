/*
 * Read-only comment entry: the author as a UserInfo, the Result and Comment text, and the Created
 * time as a string.
 */
package com.syrevio.luzhoulj.beans;

public class CommentBean {
	private String Created;
	private UserInfo UserInfo;
	private String Result;
	private String Comment;

	public String getCreated() {
		return Created;
	}

	public UserInfo getUserInfo() {
		return UserInfo;
	}

	public String getResult() {
		return Result;
	}

	public String getComment() {
		return Comment;
	}
}
