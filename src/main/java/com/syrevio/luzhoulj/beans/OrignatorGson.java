/*
 * Serializable holder of the Role list under Data. Role and Orignators are Serializable too, which
 * serializing the whole tree requires.
 */
package com.syrevio.luzhoulj.beans;

import java.io.Serializable;
import java.util.List;

public class OrignatorGson implements Serializable {
	private List<Role> Data;

	public List<Role> getData() {
		return Data;
	}
}
