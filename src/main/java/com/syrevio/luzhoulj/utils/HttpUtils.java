/*
 * Every request goes through open, which sets 15 s connect and 30 s read timeouts and adds the
 * stored cookies. Every response passes through keepCookies before its body is read. read returns
 * a 2xx body as text and throws otherwise, while doPost turns any failure into "-1". save writes a
 * temp file and renames it, reporting progress to a Downloader. doBasicAuth appends from an offset
 * and reports through a Handler.
 */
package com.syrevio.luzhoulj.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.syrevio.luzhoulj.newui.beans.Downloader;
import com.syrevio.luzhoulj.ui.ExampleApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP calls of the app. The server knows the user by the session cookie it sets at Login, so the
 * cookies of every response are kept here and sent again on every later call to the same host.
 */
public class HttpUtils {

	private static final String tag = "HttpUtils";
	/** Handler message sent by doBasicAuth while it writes: arg1 bytes done, arg2 content length. */
	public static final int MSG_PROGRESS = 1;
	/**
	 * One store for the whole process that accepts every cookie. With a null store the cookies
	 * live in memory only, so the session ends with the process.
	 */
	private static final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	private static HttpURLConnection open(String url) throws Exception {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// Turns the cookies matching this URI into request headers. Empty lists are skipped so no
		// blank header is sent.
		Map<String, List<String>> sent = cookies.get(cookieUri(u), new HashMap<String, List<String>>());
		for (Map.Entry<String, List<String>> e : sent.entrySet()) {
			if (!e.getValue().isEmpty()) {
				conn.setRequestProperty(e.getKey(), android.text.TextUtils.join("; ", e.getValue()));
			}
		}
		return conn;
	}

	/** The URI cookies are matched on; built by parts, as the URL may hold characters URI refuses. */
	private static URI cookieUri(URL u) throws Exception {
		// Query and fragment are left out, so matching uses only scheme, host, port and path. A
		// port of -1 means none was given.
		return new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath(), null, null);
	}

	/** Keeps the cookies the response sets; call once the response code has been read. */
	private static void keepCookies(HttpURLConnection conn) {
		try {
			// Failures are only logged, so a bad cookie header never fails the request.
			cookies.put(cookieUri(conn.getURL()), conn.getHeaderFields());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String read(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// Cookies are kept even for error responses, because this runs before the status check.
		keepCookies(conn);
		if (code < 200 || code >= 300) {
			conn.disconnect();
			// Codes outside 2xx throw with the code and URL, so doGet callers receive them as
			// exceptions.
			throw new IOException("HTTP " + code + " " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The whole body is buffered in memory and decoded as UTF-8, whatever charset the
			// server names.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static String doGet(String url, Context context) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("GET");
		return read(conn);
	}

	/**
	 * Posts the map form-encoded (UTF-8). Returns the response body, or "-1" when the request fails.
	 */
	public static String doPost(String url, Map<String, String> map, Context context) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are joined with & in the map's iteration order, and a null value is sent as
			// empty: a then b with b null gives a=1&b=. A null key throws, and the call returns
			// "-1".
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// A fixed length sends a Content-Length header and streams the body without buffering
			// it.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			return read(conn);
		} catch (Exception e) {
			e.printStackTrace();
			// Network errors, codes outside 2xx and encoding errors all end here with the same
			// value.
			return "-1";
		}
	}

	/** Downloads url to filepath; "ok" when saved. */
	public static String _get(String url, String filepath, ExampleApplication ea) throws Exception {
		return save(open(url), url, filepath, ea);
	}

	/** As _get, with HTTP basic auth. */
	public static String _get2(String url, String filepath, ExampleApplication ea, String user, String pwd) throws Exception {
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("Authorization", basic(user, pwd));
		return save(conn, url, filepath, ea);
	}

	/**
	 * Writes the body to filepath + ".temp", updating the Downloader registered under url, and
	 * renames it to filepath once complete. On failure the ".temp" file is left to the caller.
	 */
	private static String save(HttpURLConnection conn, String url, String filepath, ExampleApplication ea) throws Exception {
		int code = conn.getResponseCode();
		keepCookies(conn);
		Log.i(tag, "download " + code + ": " + url);
		// Only 200 counts. A 206 or any other code returns "failed" without touching any file.
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			return "failed";
		}
		File temp = new File(filepath + ".temp");
		File target = new File(filepath);
		// Looked up by the exact url string passed in. If no Downloader is registered, the copy
		// runs without reporting progress.
		Downloader downloader = ea.getDownloaders().get(url);
		long done = 0;
		InputStream in = conn.getInputStream();
		// The temp file is overwritten each time, so a partial download is never resumed here.
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				done += len;
				if (downloader != null) {
					downloader.setProgress(done);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		long expected = conn.getContentLengthLong();
		// A length of -1 means the server sent none and any size is accepted. Otherwise a short
		// body, such as 900 of 1000 bytes, returns "failed" and leaves the temp file in place.
		if (expected >= 0 && done != expected) {
			return "failed";
		}
		if (target.exists()) {
			target.delete();
		}
		// The file appears at filepath only after a successful rename, so it is never a partial
		// copy there.
		return temp.renameTo(target) ? "ok" : "failed";
	}

	/**
	 * Downloads url with basic auth to localpath + filename, resuming at completesize. Progress goes
	 * to the handler as MSG_PROGRESS. Returns 1 when done, -1 when it failed.
	 */
	public static int doBasicAuth(String url, String name, String pass, String filename, int contentlen,
			Handler handler, int completesize, String localpath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The two strings are joined as given, so localpath must end with a separator.
			File file = new File(localpath + filename);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Authorization", basic(name, pass));
			// A positive completesize asks for the bytes from that offset onward: 4096 sends
			// Range: bytes=4096-.
			if (completesize > 0) {
				conn.setRequestProperty("Range", "bytes=" + completesize + "-");
			}
			int code = conn.getResponseCode();
			keepCookies(conn);
			// A 200 means the server ignored the range and is sending the whole file. The count
			// then restarts and the file is overwritten; a 206 keeps the offset and appends.
			if (code == HttpURLConnection.HTTP_OK) {
				completesize = 0;
			} else if (code != HttpURLConnection.HTTP_PARTIAL) {
				Log.i(tag, "doBasicAuth " + code + ": " + url);
				conn.disconnect();
				return -1;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file, completesize > 0);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				completesize += len;
				if (handler != null) {
					// arg1 counts on from the resume offset, so it is the total written so far and
					// can be compared with contentlen.
					handler.obtainMessage(MSG_PROGRESS, completesize, contentlen).sendToTarget();
				}
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Both streams are closed on every path. An error while closing is only logged and
			// does not change the result already chosen.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String basic(String user, String pwd) throws Exception {
		// Base64 of user:pwd in UTF-8; NO_WRAP keeps it on one line, as a header value requires.
		return "Basic " + Base64.encodeToString((user + ":" + pwd).getBytes("UTF-8"), Base64.NO_WRAP);
	}
}
