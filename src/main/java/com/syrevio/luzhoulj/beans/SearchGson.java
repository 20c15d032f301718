/*
 * Holds the SearchBean results under Data; setData lets callers replace the list.
 */
package com.syrevio.luzhoulj.beans;

import java.util.LinkedList;

public class SearchGson {
	private LinkedList<SearchBean> Data;

	public LinkedList<SearchBean> getData() {
		return Data;
	}

	public void setData(LinkedList<SearchBean> data) {
		Data = data;
	}
}
