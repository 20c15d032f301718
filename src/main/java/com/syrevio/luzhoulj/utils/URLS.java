/*
 * Domain, host name and port constants used for server access.
 */
package com.syrevio.luzhoulj.utils;

public class URLS {
	public static final String DOMAIN = "corp.example";
	
	public static final String HOST = "oa.corp.example";
	
	public static final int PORT = 80;
}
