/*
 * A Commentent with one more field, Title, which callers can only read.
 */
package com.syrevio.luzhoulj.beans;

public class Approval extends Commentent {
	private String Title;

	public String getTitle() {
		return Title;
	}
}
