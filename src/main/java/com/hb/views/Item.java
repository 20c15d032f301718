/*
 * Holds one row of a pinned-section list. Type and text are fixed when the row is built, and the
 * rest is filled in later through setters. Checked marks the row as selected, and a row can carry
 * a UsersBean, a FormsBean or both.
 */
package com.hb.views;

import com.syrevio.luzhoulj.newui.beans.FormsBean;
import com.syrevio.luzhoulj.newui.beans.UsersBean;

/**
 * One row of a pinned-section list: type 1 is a section header, type 0 a plain row.
 */
public class Item {
	/**
	 * Type is public, so callers can read or change it directly as well as through getType.
	 */
	public int type;
	public String text;
	private boolean checked;
	private String id;
	private String title;
	private UsersBean userbean;
	private FormsBean bean;

	public Item(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public UsersBean getUserbean() {
		return userbean;
	}

	public void setUserbean(UsersBean userbean) {
		this.userbean = userbean;
	}

	public FormsBean getBean() {
		return bean;
	}

	public void setBean(FormsBean bean) {
		this.bean = bean;
	}
}
