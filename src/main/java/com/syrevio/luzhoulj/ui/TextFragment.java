/*
 * Loads one work item by id from the server and shows it in a WebView, either as inline HTML or as
 * a page on the configured server. onCreate reads the id from the intent extras and the server
 * address and credentials from shared preferences, sets up the WebView and its client, and then
 * starts TextAsynTask. That task fetches the GetWorkItemById action, parses it into TextGson,
 * fills the WebView, and sets the title and originator labels, which live in the parent activity's
 * layout, so this activity has to run under a parent that has those views. One AlertDialog serves
 * as the progress overlay for both the data request and each page load.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.beans.TextGson;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;

public class TextFragment extends Activity {
	private Context context;
	public AlertDialog dialog;
	public String user;
	public String pwd;
	private WebView v;
	private TextView textview;
	public String domain;
	private TextView formtitle;
	private TextView originator;
	private static final String tag = "TextFragment";
	public String id;
	/**
	 * Static, so it holds the permissions of the item loaded most recently by any instance.
	 */
	public static String permission;
	public String itemContent;
	public String itemType;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);
		context = this;
		// The starting intent must carry extras with an "id" string; getExtras() returning null
		// would throw here.
		id = this.getIntent().getExtras().getString("id");
		domain = this.getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE)
				.getString("SYREVIO_SERVER_ADDRESS", "");
		dialog = new AlertDialog.Builder(this).setCancelable(false).create();
		// Credentials default to "xxx" and are used only to answer HTTP auth challenges from the
		// configured server.
		user = this.getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE)
				.getString("SYREVIO_USERNAME", "xxx");
		pwd = this.getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE)
				.getString("SYREVIO_PASSWORD", "xxx");
		v = (WebView) findViewById(R.id.text_webview);
		textview = (TextView) findViewById(R.id.text_content);
		// Needs getParent() to be non-null, because both header labels are looked up in the
		// parent's view tree.
		formtitle = (TextView) this.getParent().findViewById(R.id.form_title);
		originator = (TextView) this.getParent().findViewById(
				R.id.form_origantor);
		v.getSettings().setJavaScriptEnabled(true);
		v.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		v.getSettings().setBuiltInZoomControls(true);
		v.getSettings().setUseWideViewPort(true);
		v.getSettings().setSupportZoom(true);
		v.getSettings().setDomStorageEnabled(true);
		v.getSettings().setAllowFileAccess(true);
		v.getSettings().setPluginsEnabled(true);
		v.getSettings().setUseWideViewPort(true);

		v.requestFocus();
		// Starts the page at 80 percent scale; wide viewport and overview mode let pages fit the
		// screen width.
		v.setInitialScale(80);
		v.getSettings().setLoadWithOverviewMode(true);
		v.getSettings().setDefaultTextEncodingName("UTF-8");

		v.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(context, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens in this same WebView; returning true marks the navigation as
				// handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress layout is set after show(), so the dialog's own content, installed
				// when it is first shown, does not replace it.
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.progress);
				TextView progress_text = (TextView) window
						.findViewById(R.id.progress_text);
				progress_text.setText("页面正在加载...");
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				dialog.dismiss();

			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				String serverHost = Uri.parse(domain).getHost();
				if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
					handler.proceed(user, pwd);
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
		});
		new TextAsynTask().execute();
	}

	class TextAsynTask extends AsyncTask<Void, Void, TextGson> {
		TextGson textgson;

		@Override
		protected void onPreExecute() {
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.progress);
			TextView progress_text = (TextView) window
					.findViewById(R.id.progress_text);
			progress_text.setText("加载中...");
			super.onPreExecute();
		}

		@Override
		protected TextGson doInBackground(Void... params) {
			try {
				StringBuffer url = new StringBuffer();
				url.append(domain);
				url.append("/mobile/index.ashx?action=GetWorkItemById&Id="
						+ id);
				Log.i(tag, "url:" + url.toString());
				String result = HttpUtils.doGet(url.toString(), context);
				Log.i(tag, "result:" + result);
				textgson = JsonUtils.parseUserFromJson(result,
						TextGson.class);
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or parse failure returns null, which makes onPostExecute show a
				// failure toast.
				return null;
			}

			return textgson;
		}

		@Override
		protected void onPostExecute(TextGson result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result != null) {
				textgson = result;
				// Assumes the parsed item has data and form info; the permissions go into the
				// static field read by getPermission.
				permission = textgson.getData().getPermissions();
				itemType = textgson.getData().getFormInfo().getFormType();
				itemContent = textgson.getData().getFormInfo().getContent();
				Log.i(tag, "itemContent:" + itemContent);
				if ("Text".equals(itemType)) {
					// Content that contains "None.png" is replaced by a plain no-data message
					// before it is shown.
					if (itemContent != null
							&& itemContent.contains("None.png"))
						itemContent = "没有数据";
					v.loadDataWithBaseURL("", itemContent, "text/html", "UTF-8",
							"");
				} else {
					// rebuild the form URL on the configured server, keeping the path after the host
					// and port
					itemContent = domain
							+ itemContent.substring(itemContent.indexOf('/', itemContent.indexOf("://") + 3));
					textview.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
					v.loadUrl(itemContent);

				}
				// Appending "" turns a null title into the text "null" instead of throwing.
				formtitle.setText(textgson.getData().getTitle() + "");
				originator.setText("发起人: "
						+ textgson.getData().getOrignator().getDisplayName()
						+ "   " + textgson.getData().getCreated());
			} else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the static permissions from the last successful load, or null before any load.
	 */
	public String getPermission() {
		return permission;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(tag, "Ondestory");
	}

}
