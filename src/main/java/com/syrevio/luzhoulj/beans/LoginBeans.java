/*
 * Serializable wrapper that holds a single LoginBean in the field d.
 */
package com.syrevio.luzhoulj.beans;

import java.io.Serializable;

public class LoginBeans implements Serializable {
	private LoginBean d;

	public LoginBean getD() {
		return d;
	}

	public void setD(LoginBean d) {
		this.d = d;
	}
}
