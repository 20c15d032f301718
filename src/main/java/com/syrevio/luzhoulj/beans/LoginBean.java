/*
 * Serializable holder of a boolean data flag and two strings, with no accessors.
 */
package com.syrevio.luzhoulj.beans;

import java.io.Serializable;

public class LoginBean implements Serializable {
	private boolean data;
	private String success;
	private String message;
}
