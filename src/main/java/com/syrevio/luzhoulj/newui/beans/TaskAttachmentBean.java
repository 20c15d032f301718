package com.syrevio.luzhoulj.newui.beans;

/**
 * Read-only attachment of a task: title, URL, size, author and creation time, all kept as strings,
 * including the size.
 */
public class TaskAttachmentBean {
	private String Title;
	private String Url;
	private String Size;
	private String Author;
	private String CreateTime;

	public String getTitle() {
		return Title;
	}

	public String getUrl() {
		return Url;
	}

	public String getSize() {
		return Size;
	}

	public String getAuthor() {
		return Author;
	}

	public String getCreateTime() {
		return CreateTime;
	}
}
