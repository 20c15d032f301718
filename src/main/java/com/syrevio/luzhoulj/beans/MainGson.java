package com.syrevio.luzhoulj.beans;

import java.io.Serializable;
import java.util.LinkedList;

public class MainGson implements Serializable {
	private boolean Success;
	private LinkedList<Data> Data;
	private String Message;


	public boolean isSuccess() {
		return Success;
	}

	public void setSuccess(boolean success) {
		Success = success;
	}

	/**
	 * Data names both this field and the element type com.syrevio.luzhoulj.beans.Data; the getter
	 * returns the field's list itself.
	 */
	public LinkedList<com.syrevio.luzhoulj.beans.Data> getData() {
		return Data;
	}

	public void setData(LinkedList<com.syrevio.luzhoulj.beans.Data> data) {
		Data = data;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}
}
