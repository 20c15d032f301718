package com.syrevio.luzhoulj.beans;

/**
 * Pairs a FormType with its Content string; both start null.
 */
public class FormInfos {
	private String FormType;
	private String Content;
	public String getFormType() {
		return FormType;
	}
	public void setFormType(String formType) {
		FormType = formType;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
}
