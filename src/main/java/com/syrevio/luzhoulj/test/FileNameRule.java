/*
 * Declares one mapping from an object to a file name, and is Serializable.
 */
package com.syrevio.luzhoulj.test;

import java.io.Serializable;

public interface FileNameRule extends Serializable {
	public abstract String getFileName(Object ojb);
}
