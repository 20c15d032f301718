/*
 * Serializable person record with login and display names. It also has two flags with setters:
 * checked starts false and visual starts true.
 */
package com.syrevio.luzhoulj.beans;

import java.io.Serializable;

public class Orignators implements Serializable {
	private String LoginName;
	private String DisplayName;
	private boolean checked;
	private boolean visual = true;

	public String getLoginName() {
		return LoginName;
	}

	public String getDisplayName() {
		return DisplayName;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isVisual() {
		return visual;
	}

	public void setVisual(boolean visual) {
		this.visual = visual;
	}
}
