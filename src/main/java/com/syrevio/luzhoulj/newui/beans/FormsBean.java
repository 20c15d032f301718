/*
 * Describes one form table: a title, its field list, and a list of nested tables of the same type.
 * Because of that nesting, a whole form is a tree that is read by recursing into FormTable_Tables.
 */
package com.syrevio.luzhoulj.newui.beans;

import java.util.LinkedList;

public class FormsBean {

	private String FormTable_Title;
	private LinkedList<FormTableFieldsBean> FormTable_Fields;
	/**
	 * Sub-tables of this table; a null or empty list ends the recursion.
	 */
	private LinkedList<FormsBean> FormTable_Tables;

	public String getFormTable_Title() {
		return FormTable_Title;
	}

	public void setFormTable_Title(String formTable_Title) {
		FormTable_Title = formTable_Title;
	}

	public LinkedList<FormTableFieldsBean> getFormTable_Fields() {
		return FormTable_Fields;
	}

	public void setFormTable_Fields(
			LinkedList<FormTableFieldsBean> formTable_Fields) {
		FormTable_Fields = formTable_Fields;
	}

	public LinkedList<FormsBean> getFormTable_Tables() {
		return FormTable_Tables;
	}

	public void setFormTable_Tables(LinkedList<FormsBean> formTable_Tables) {
		FormTable_Tables = formTable_Tables;
	}

}
