/*
 * Pairs a form type string with its content string, both read and written through plain accessors.
 */
package com.syrevio.luzhoulj.beans;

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
