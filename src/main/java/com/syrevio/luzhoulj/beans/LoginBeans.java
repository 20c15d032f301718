package com.syrevio.luzhoulj.beans;

import java.io.Serializable;

/**
 * Serializable as a whole because the wrapped LoginBean is Serializable too.
 */
public class LoginBeans implements Serializable {
	private LoginBean d;

	public LoginBean getD() {
		return d;
	}

	public void setD(LoginBean d) {
		this.d = d;
	}
}
