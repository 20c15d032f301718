/*
 * Holds the LzList entries as a LinkedList under Data, with a getter only.
 */
package com.syrevio.luzhoulj.beans;

import java.util.LinkedList;

public class LzListGson {
	private LinkedList<LzList> Data;

	public LinkedList<LzList> getData() {
		return Data;
	}
}
