/*
 * Shows the user's portrait and display name from shared preferences and offers logout, password
 * reset, an update check and a back button. Logout goes through a confirmation dialog whose
 * confirming button opens ActPointActivity, finishes this page and clears the image and internal
 * caches. The update check runs UpdateTask, which fetches a version list as JSON, picks the
 * entries for the Android mobile type and passes their version to UpdateManager. The back key must
 * be pressed twice within one second, and the second press kills the whole process. PwdResetFace
 * returning result code 2 also closes this page.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.newui.beans.UpdateBean;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.DataCleanManager;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;
import com.syrevio.luzhoulj.utils.UpdateManager;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class SettingPage extends Activity implements View.OnClickListener {

	/**
	 * Kept so anonymous listeners and the inner tasks can use the activity as a Context.
	 */
	private Context ctx;
	private String url;
	private AsyncImageLoader asyncImageLoader;
	private ImageView userbg;
	private TextView username;
	private TextView check_update;
	private SharedPreferences share;
	public static String tag = "SettingPage";
	private ImageView lz_back;
	private LinearLayout user_logout;
	private AlertDialog dialog;
	private ProgressDialog progressDialog;
	/**
	 * Time of the back press that last showed the exit toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long mExitTime;
	private String host;
	private String macid;
	private String name;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "oncreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		asyncImageLoader = AsyncImageLoader.getInstance();
		ctx = this;
		// The positive button has a null listener and only dismisses the dialog; the logout work
		// sits on the negative button.
		dialog = new AlertDialog.Builder(this).setMessage("确定退出吗")
				.setPositiveButton("取消", null)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Order of steps: the next activity is started, then this one is finished,
						// then the image cache and internal cache are cleared.
						startActivity(new Intent(ctx, ActPointActivity.class));
						finish();
						AsyncImageLoader.clearCache();
						DataCleanManager.cleanInternalCache(ctx);

					}
				}).create();

		userbg = (ImageView) findViewById(R.id.luzhou_usericon);
		username = (TextView) findViewById(R.id.luzhou_username);
		check_update = (TextView) findViewById(R.id.check_update);
		share = this.getSharedPreferences("SYREVIO_USER_PREFERENCES",
				Context.MODE_PRIVATE);
		host=share.getString("SYREVIO_SERVER_ADDRESS", "");
		name = share.getString("SYREVIO_USERNAME", "");
		password = share.getString("SYREVIO_PASSWORD", "");
		// The MAC address is kept for the MacId field of ExitTask's logoff form.
		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		macid = wifiInfo.getMacAddress();
		
		// The portrait URL defaults to an empty string when none is stored, and that value is
		// still passed to loadPortrait.
		url= share.getString("USER_ICON", "");
		asyncImageLoader.loadPortrait(url, userbg);
		// Shows "..." when no display name is stored.
		username.setText(share.getString("PREF_DISPLAYNAME", "..."));
		user_logout = (LinearLayout) findViewById(R.id.logout);
		lz_back = (ImageView) findViewById(R.id.lz_back);
		lz_back.setOnClickListener(this);
		user_logout.setOnClickListener(this);
		check_update.setOnClickListener(this);
		findViewById(R.id.password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lz_back:
			finish();
			break;
		case R.id.logout:
			dialog.show();
			break;
		case R.id.check_update:
			new UpdateTask().execute();
			break;
		case R.id.password:
			// Request code 1 is the only code onActivityResult reacts to.
			startActivityForResult(new Intent(ctx, PwdResetFace.class), 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(tag, "requestCode:" + requestCode + "|resultCode:" + resultCode);
		// Only result code 2 from the password page closes this page; any other result keeps it
		// open.
		if (requestCode == 1) {
			if (resultCode == 2) {
				finish();

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(tag, "onKeyDown");
			// Example: a press at t=5000 ms shows the toast and records 5000; a press at 5800
			// gives 800, which is not over 1000, so the app exits.
			long delaytime = System.currentTimeMillis() - mExitTime;
			if (delaytime > 1000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
				// finish() runs first, then the whole app process is killed, not only this
				// activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Posts a logoff with the stored user name, password and MAC address in the form body, clears
	 * the image and internal caches, and finishes the activity when done or as soon as the request
	 * throws.
	 */
	class ExitTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			StringBuffer url = new StringBuffer();
			url.append(host);
			url.append("/mobile/index.ashx?action=Logoff");
			// the login goes in the POST body, not in the URL
			Map<String, String> form = new HashMap<String, String>();
			form.put("UserName", name);
			form.put("Password", password);
			form.put("MacId", macid);
			try {
				String result = HttpUtils.doPost(url.toString(), form, ctx);
				System.out.println("result:" + result);
			} catch (Exception e) {
				finish();
				e.printStackTrace();
			}
			AsyncImageLoader.clearCache();
			DataCleanManager.cleanInternalCache(ctx);
			
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			finish();
		}
	}
	class UpdateTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate, cancelable progress dialog shown on the UI thread before the request
			// starts; onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(ctx, "版本检测中...", "请等待...",
					true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String update_url = "http://app-update.example:8800/GetVersion.ashx";
				result = HttpUtils.doGet(update_url, ctx);
			} catch (Exception e) {
				e.printStackTrace();
				// "-1" marks a failed request, so onPostExecute can skip parsing.
				result = "-1";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			progressDialog.dismiss();

			// The reply is parsed as a JSON list of UpdateBean, one entry per mobile type.
			if (!"-1".equals(result)) {
				LinkedList<UpdateBean> updates = JsonUtils
						.parseUserFromJsons(
								result,
								new TypeToken<LinkedList<UpdateBean>>() {
								}.getType());
				Iterator<UpdateBean> api = updates.iterator();

				while(api.hasNext())
				{
					UpdateBean bean = api.next();
					// Only entries whose type matches this exact string are checked; if several
					// match, checkAppUpdate runs once for each.
					if ("AndriodMobileVersion".equals(bean.getMobileType())) {
						String serversion = bean.getVersion();
						try {
							
							UpdateManager.getUpdateManager().checkAppUpdate(
									serversion, ctx, true, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}
}
