/*
 * Stand-in for the DecodeUtils test utility of the imagezoom library, which is not served with
 * the library's aar. Written for this project: decodes the file a Uri names, scaled down to bounds.
 */
package it.sephiroth.android.library.imagezoom.test.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the image's size first with a bounds-only pass, then decodes the file from its path again
 * with the power-of-two sample size found.
 */
public class DecodeUtils {

	/**
	 * Decodes the file of uri, sampled down by powers of two until it fits maxW x maxH; -1 leaves
	 * that side unbounded. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decode(Context context, Uri uri, int maxW, int maxH) {
		String path = uri.getPath();
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while ((maxW > 0 && opts.outWidth / sample > maxW) || (maxH > 0 && opts.outHeight / sample > maxH)) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return decode(path, opts);
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		try (InputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			return null;
		}
	}
}
