/*
 * Holds a response envelope of a success flag, a message and a list of AttachMent entries, each
 * read and written through a plain getter and setter.
 */
package com.syrevio.luzhoulj.beans;

import java.util.LinkedList;

public class AttachBean {
	private boolean Success;
	private LinkedList<AttachMent> Data;
	private String Message;
	public boolean isSuccess() {
		return Success;
	}
	public void setSuccess(boolean success) {
		Success = success;
	}
	/**
	 * Returns the stored list itself, so changes made by the caller show in this object.
	 */
	public LinkedList<AttachMent> getData() {
		return Data;
	}
	public void setData(LinkedList<AttachMent> data) {
		Data = data;
	}
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
}
