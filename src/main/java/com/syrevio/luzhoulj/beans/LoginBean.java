package com.syrevio.luzhoulj.beans;

import java.io.Serializable;

/**
 * No accessors are declared, so these fields are reached only by reflection or serialization.
 */
public class LoginBean implements Serializable {
	private boolean data;
	private String success;
	private String message;
}
