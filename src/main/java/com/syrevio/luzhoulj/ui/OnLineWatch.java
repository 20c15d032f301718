/*
 * Activity with one WebView and a back button. It reads the server address and stored login from
 * shared preferences and sets the title from the "title" extra. It then loads either the local
 * file or the online URL, with local_url taking precedence and also turning on file access. Link
 * taps load inside the same WebView. HTTP auth requests are answered with the stored login only
 * when their host matches the server address.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;

import java.io.File;

/**
 * Shows a document: the "online_url" page, or the downloaded file named by "local_url".
 */
public class OnLineWatch extends Activity implements View.OnClickListener {

	private static final String tag = "OnLineWatch";
	private WebView webview;
	private String domain, user, pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_watch);
		// These three values must be read before any page loads, because the auth callback below
		// uses them.
		SharedPreferences share = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
		domain = share.getString("SYREVIO_SERVER_ADDRESS", "");
		user = share.getString("SYREVIO_USERNAME", "");
		pwd = share.getString("SYREVIO_PASSWORD", "");
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.lz_back).setOnClickListener(this);
		webview = (WebView) findViewById(R.id.online_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		// A wide viewport with overview mode lays the page out at its own width, then zooms out to
		// fit the screen.
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// attachments of work items ask for the login of the office server
				String serverHost = Uri.parse(domain).getHost();
				// The host match ignores case and the port. A server address with no host parses
				// to null, and then every request gets the default handling.
				if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
					handler.proceed(user, pwd);
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
		});
		String local = getIntent().getStringExtra("local_url");
		String url;
		if (local != null) {
			// File access is turned on only for the local case, before the file URI built from the
			// path is loaded.
			webview.getSettings().setAllowFileAccess(true);
			url = Uri.fromFile(new File(local)).toString();
		} else {
			url = getIntent().getStringExtra("online_url");
		}
		Log.i(tag, "url:" + url);
		webview.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lz_back) {
			finish();
		}
	}
}
