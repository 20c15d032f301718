/*
 * Holds fixed server addresses as constants. Entries ending in "?" are prefixes that callers
 * complete by appending query parameters; the others are used as whole endpoints.
 */
package com.syrevio.luzhoulj.newui.common;

public class NEWURL {
	/**
	 * Download prefix that expects a source URL appended directly after the equals sign.
	 */
	public static final String PREFIXION="http://portal.example/_layouts/download.aspx?sourceurl=";
	public static final String TASK_TODO_URL="http://tasks.example:8800/GetTaskItemsByLogin.ashx?";
	public static final String TASK_DID_URL="http://tasks.example:8800/GetTaskItemsOverByLogin.ashx?";
	public static final String TASK_DEAL_URL="http://tasks.example:8800/CommitTask.ashx";
	public static final String MANAGER_URL="http://tasks.example:8800/GetTaskItemBasicInfo.ashx?";
	public static final String UPDATE_URL="http://tasks.example:8800/GetVersion.ashx";
	public static final String NEW_TASK_DEAL_URL="http://tasks.example:8800/CommitTaskNewEx.ashx";
	public static final String COUNT_URL="http://tasks.example:8800/GetTaskCountByLogin.ashx?";
	public static final String QUHUI_URL="http://tasks.example:8800/QuHuiTask.ashx?";
	public static final String ONLINE_ATTACHMENT="http://portal.example/MobileNews/GetNewsAttachments.ashx?";
}
