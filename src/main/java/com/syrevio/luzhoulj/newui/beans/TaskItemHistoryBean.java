package com.syrevio.luzhoulj.newui.beans;

/**
 * One history step of a task, as shown by NewApprovalAdapter: author name, action, comment and
 * time, all read-only strings.
 */
public class TaskItemHistoryBean {
	private String AuthorName;
	private String Action;
	private String Comment;
	private String CreateTime;

	public String getAuthorName() {
		return AuthorName;
	}

	public String getAction() {
		return Action;
	}

	public String getComment() {
		return Comment;
	}

	public String getCreateTime() {
		return CreateTime;
	}
}
