/*
 * Holds the full detail of one task: the author's login and name, the creation time and the title.
 * It also holds lists of results, buttons, forms, attachments and history entries. Buttons lead to
 * groups and users, and forms nest through FormsBean, so this bean is the root of a small tree.
 * The getters return the stored lists themselves, so changes made through them change the bean.
 */
package com.syrevio.luzhoulj.newui.beans;

import java.util.LinkedList;

public class TaskItemBean {

	private String AuthorLogin;
	private String AuthorName;
	private String CreateTime;
	private String TaskTitle;
	private LinkedList<ResultBean> Result;
	/**
	 * Each button holds groups, and each group holds users, which gives the task's actions their
	 * own user lists.
	 */
	private LinkedList<ButtonsBean> Buttons;
	/**
	 * Top-level form tables; each may contain nested sub-tables.
	 */
	private LinkedList<FormsBean> TaskItemForms;
	private LinkedList<TaskAttachmentBean> TaskItemAttachment;
	private LinkedList<TaskItemHistoryBean> TaskItemHistory;

	public LinkedList<FormsBean> getTaskItemForms() {
		return TaskItemForms;
	}

	public void setTaskItemForms(LinkedList<FormsBean> taskItemForms) {
		TaskItemForms = taskItemForms;
	}

	public LinkedList<TaskAttachmentBean> getTaskItemAttachment() {
		return TaskItemAttachment;
	}

	public void setTaskItemAttachment(LinkedList<TaskAttachmentBean> taskItemAttachment) {
		TaskItemAttachment = taskItemAttachment;
	}

	public LinkedList<TaskItemHistoryBean> getTaskItemHistory() {
		return TaskItemHistory;
	}

	public void setTaskItemHistory(LinkedList<TaskItemHistoryBean> taskItemHistory) {
		TaskItemHistory = taskItemHistory;
	}

	public String getAuthorLogin() {
		return AuthorLogin;
	}

	public void setAuthorLogin(String authorLogin) {
		AuthorLogin = authorLogin;
	}

	public String getAuthorName() {
		return AuthorName;
	}

	public void setAuthorName(String authorName) {
		AuthorName = authorName;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getTaskTitle() {
		return TaskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		TaskTitle = taskTitle;
	}

	public LinkedList<ResultBean> getResult() {
		return Result;
	}

	public void setResult(LinkedList<ResultBean> result) {
		Result = result;
	}

	public LinkedList<ButtonsBean> getButtons() {
		return Buttons;
	}

	public void setButtons(LinkedList<ButtonsBean> buttons) {
		Buttons = buttons;
	}
}
