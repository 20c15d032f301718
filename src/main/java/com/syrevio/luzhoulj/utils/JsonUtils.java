package com.syrevio.luzhoulj.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Wraps one shared Gson, safe to share across threads, so that parse errors return null and write
 * a log line instead of throwing.
 */
public class JsonUtils {
	private static final String tag = "JsonUtils";
	private static final Gson gson = new Gson();

	/**
	 * Null when the text is empty or not JSON of that shape.
	 */
	public static <T> T parseUserFromJson(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (JsonParseException e) {
			Log.e(tag, "parse failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Takes a Type, such as one from a TypeToken, for generic targets like a list of beans that a
	 * Class cannot express; errors are handled as in parseUserFromJson.
	 */
	public static <T> T parseUserFromJsons(String json, Type type) {
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			Log.e(tag, "parse failed: " + e.getMessage());
			return null;
		}
	}
}
