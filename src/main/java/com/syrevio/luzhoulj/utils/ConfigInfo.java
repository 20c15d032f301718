package com.syrevio.luzhoulj.utils;

/**
 * Holds a single mutable static flag that the app's screens share.
 */
public class ConfigInfo {
	/**
	 * True until a login succeeds (ActPointActivity); the login screen then refills saved credentials.
	 */
	public static boolean IS_LOGOUT = true;
}
