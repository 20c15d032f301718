/*
 * Wraps a list of CommentBean entries behind a plain getter and setter.
 */
package com.syrevio.luzhoulj.beans;

import java.util.LinkedList;

public class Commentent {
	private LinkedList<CommentBean> Comments;

	public LinkedList<CommentBean> getComments() {
		return Comments;
	}
	public void setComments(LinkedList<CommentBean> comments) {
		Comments = comments;
	}
	
}
