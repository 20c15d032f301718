package com.syrevio.luzhoulj.ui;

import android.app.Application;

import com.syrevio.luzhoulj.newui.beans.Downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExampleApplication extends Application {
	/**
	 * Running attachment downloads, keyed by their encoded URL; read by the list rows and written by
	 * the download threads.
	 */
	private final Map<String, Downloader> downloaders = new ConcurrentHashMap<String, Downloader>();

	public Map<String, Downloader> getDownloaders() {
		return downloaders;
	}
}
