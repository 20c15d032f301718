package com.syrevio.luzhoulj.newui.beans;

/**
 * One caption and value pair, both strings, with no setters.
 */
public class FormTableFieldsBean {
	private String Caption;
	private String Value;

	public String getCaption() {
		return Caption;
	}

	public String getValue() {
		return Value;
	}
}
