/*
 * Caches bitmaps as JPEG files in the app's cache directory, with each file named by its key.
 * putBitmap writes a file only when none exists, then records its byte length in an in-memory LRU.
 * When that LRU drops or replaces an entry, the matching file is deleted, so files written through
 * this instance stay under the size budget. getBitmap decodes a stored file back and throws
 * FileNotFoundException when it is absent.
 */
package com.syrevio.luzhoulj.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DirCache {
	/**
	 * Budget in bytes: 1024 * 1024 * 10 * 2 = 20,971,520.
	 */
	private static final int MAX_CACHE_SIZE = 1024 * 1024 * 10 * 2; // 20M

	private Context context;
	private File mCacheDir;
	private String key;

	private final LruCache<String, Long> sFileCache = new LruCache<String, Long>(
			MAX_CACHE_SIZE) {
		// 计算图片所占的缓存空间
		public int sizeOf(String s, Long i) {
			// Weights each entry by its file length, so the LRU limit counts bytes on disk rather
			// than entries.
			return i.intValue();
		}

		// 条目被移除时删除对应的缓存文件
		protected void entryRemoved(boolean evicted, String key, Long oldValue,
				Long newValue) {
			try {
				File file = getFile(key);
				if (file != null) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public DirCache(Context ctx) {
		this.context = ctx;
		this.mCacheDir = context.getCacheDir();

		this.key = generateKey("", 999, 111);
	}

	private static String generateKey(String fileId, int width, int height) {

		String ret = fileId + "_" + Integer.toString(width) + "x"
				+ Integer.toString(height);
		return ret;
	}

	/**
	 * Throws rather than returning null, so a directory with the key's name counts as missing.
	 */
	private File getFile(String fileName) throws FileNotFoundException {
		File file = new File(mCacheDir, fileName);
		if (!file.exists() || !file.isFile()) {
			throw new FileNotFoundException("文件不存在或有同名文件夹");
		}
		return file;
	}

	public boolean putBitmap(String key, Bitmap bitmap) throws Exception {
		boolean ret = true;
		File file;
		try {
			file = getFile(key);
		} catch (FileNotFoundException e) {
			// 文件尚未缓存
			file = null;
		}
		if (file != null) {
			Log.v("tag", "文件已经存在");
		} else {
			FileOutputStream fos = getOutputStream(key);
			ret = false;
			try {
				ret = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
				// a file that was not written whole is not left behind
				if (!ret) {
					new File(mCacheDir, key).delete();
				}
			}

			if (ret) {
				synchronized (sFileCache) {
					// Only successfully written files enter the LRU; a put may evict older keys
					// and delete their files.
					sFileCache.put(key, getFile(key).length());
				}
			}
		}

		return ret;
	}

	private FileOutputStream getOutputStream(String key) throws Exception {
		if (mCacheDir == null) {
			return null;
		}

		return new FileOutputStream(mCacheDir.getAbsolutePath() + File.separator
				+ key);
	}

	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	static {
		sBitmapOptions.inPurgeable = true;
	}

	public Bitmap getBitmap(String key) throws Exception {
		Bitmap ret = null;
		File bitmapFile = getFile(key);
		if (bitmapFile != null) {
			FileInputStream is = new FileInputStream(bitmapFile);
			try {
				ret = BitmapFactory.decodeStream(is, null, sBitmapOptions);
			} finally {
				is.close();
			}
		}
		return ret;
	}
}
