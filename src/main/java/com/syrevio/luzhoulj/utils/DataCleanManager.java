package com.syrevio.luzhoulj.utils;

import android.content.Context;

import java.io.File;

/**
 * Empties a directory recursively. Each entry's contents are deleted before the entry itself,
 * since a directory can only be deleted once it is empty.
 */
public class DataCleanManager {
	/**
	 * Deletes everything under the app's cache dir, keeping the dir itself.
	 */
	public static void cleanInternalCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static void deleteContents(File dir) {
		// A plain file, or a listing error, gives null here and ends the recursion.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			deleteContents(f);
			f.delete();
		}
	}
}
