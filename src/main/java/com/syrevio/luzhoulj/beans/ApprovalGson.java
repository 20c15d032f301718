/*
 * Holds the Approval entries as a list under Data, with a getter only.
 */
package com.syrevio.luzhoulj.beans;

import java.util.List;

public class ApprovalGson {
	private List<Approval> Data;

	public List<Approval> getData() {
		return Data;
	}
}
