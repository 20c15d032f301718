package com.syrevio.luzhoulj.newui.beans;

/**
 * Progress of one attachment download: size expected and bytes written so far.
 */
public class Downloader {
	/**
	 * A download thread writes progress and the UI reads it, so progress is volatile to make each
	 * write visible without locking.
	 */
	private long filesize;
	private volatile long progress;

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}
}
