/*
 * Holds the AttentionBean entries under Data; setData lets callers replace the whole list.
 */
package com.syrevio.luzhoulj.beans;

import java.util.LinkedList;

public class AttentionGson {
	private LinkedList<AttentionBean> Data;

	public LinkedList<AttentionBean> getData() {
		return Data;
	}

	public void setData(LinkedList<AttentionBean> data) {
		Data = data;
	}
}
