/*
 * Home screen that reads the saved server host and login from shared preferences, then loads the
 * home grid data, the user's profile and the pending-task count in one background task and shows
 * them in a grid. A separate task asks the server for version info and may start an app update
 * check. Pulling to refresh and returning from either child screen both run the load again with
 * isRefresh set, so the blocking progress dialog appears only on the first load. Tapping the first
 * cell opens TaskList and every other cell opens CategoryList. Pressing Back twice within one
 * second exits.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.beans.Data;
import com.syrevio.luzhoulj.beans.MainGson;
import com.syrevio.luzhoulj.beans.UserGson;
import com.syrevio.luzhoulj.newui.CategoryList;
import com.syrevio.luzhoulj.newui.TaskList;
import com.syrevio.luzhoulj.newui.beans.UpdateBean;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.DataCleanManager;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;
import com.syrevio.luzhoulj.utils.UpdateManager;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

public class LzMainPage extends Activity implements AdapterView.OnItemClickListener {

	private static final String tag = "LzMainPage";
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private GridAdapter adapter;
	private UserGson ugson;
	private ImageView usericon;
	private TextView username;
	private Context context;
	private SharedPreferences share;
	private SharedPreferences.Editor ed;
	private String host;
	private String name;
	private String password;
	public AsyncImageLoader asyncImageLoader;
	private String macid;

	/**
	 * Time of the last Back press; it starts at 0, so the first press always shows the toast
	 * instead of exiting.
	 */
	private long mExitTime;

	public AlertDialog dialog;
	/**
	 * Starts false, so only the load started in onCreate shows the dialog; nothing in this class
	 * sets it back to false.
	 */
	private boolean isRefresh;// 如果是刷新则不显示Dialog

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lz_mainpage);
		context = LzMainPage.this;

		// Host, name and password are read once here and reused by every task below, so a change
		// to the stored values takes effect only when the activity is recreated.
		share = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
		ed = share.edit();
		host = share.getString("SYREVIO_SERVER_ADDRESS", "");
		name = share.getString("SYREVIO_USERNAME", "");
		password = share.getString("SYREVIO_PASSWORD", "");
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// The MAC address is only used as the MacId field of the Logoff form in ExitTask.
		macid = info.getMacAddress();
		// One dialog instance is shared by all loads; its content view is set in onPreExecute only
		// after show().
		dialog = new AlertDialog.Builder(context).create();
		asyncImageLoader = AsyncImageLoader.getInstance();
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		// Flips the mode read from the layout: BOTH becomes PULL_FROM_START, and any other mode
		// becomes BOTH.
		Mode mode = mPullRefreshGridView.getMode() == Mode.BOTH ? Mode.PULL_FROM_START
				: Mode.BOTH;
		mPullRefreshGridView.setMode(mode);
		mGridView = mPullRefreshGridView.getRefreshableView();
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener<GridView>() {

					@Override
					public void onRefresh(PullToRefreshBase<GridView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Set before execute() so the new task's onPreExecute sees it and skips
						// the dialog.
						isRefresh = true;
						new MainPageAsynTask().execute();
					}
				});

		usericon = (ImageView) findViewById(R.id.luzhou_usericon);
		username = (TextView) findViewById(R.id.luzhou_username);
		adapter = new GridAdapter(context);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);

		new MainPageAsynTask().execute();
		// The update check has no effect on the grid; it only reads version info and may call
		// UpdateManager.
		new UpdateTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every return from TaskList (request 1) or CategoryList (request 2) refreshes, whatever
		// the codes or result, so unread counts changed in the child screen show up here.
		String label = DateUtils.formatDateTime(getApplicationContext(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		mPullRefreshGridView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		isRefresh = true;
		// Shows the pull header's spinner; onPostExecute ends it with onRefreshComplete on success
		// or failure.
		mPullRefreshGridView.setRefreshing(true);
		new MainPageAsynTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Data dt = (Data) parent.getAdapter().getItem(position);
		String category = dt.getCategory();
		String title = dt.getText();
		// Position 0 is treated as the pending-task cell, which matches doInBackground writing the
		// task count into element 0 of the list.
		if (position == 0) {// 如果是待办事宜
			Intent intent = new Intent(context, TaskList.class);
			intent.putExtra("category", category);
			intent.putExtra("title", title);
			startActivityForResult(intent, 1);
		} else {// 其他模块
			Intent intent = new Intent(context, CategoryList.class);
			intent.putExtra("category", category);
			intent.putExtra("title", title);
			startActivityForResult(intent, 2);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a press at t shows the toast; a second press at t+800 ms exits, while one
			// at t+1500 ms shows the toast again and restarts the window.
			if ((System.currentTimeMillis() - mExitTime) > 1000) {
				Toast.makeText(LzMainPage.this, "再按一次退出程序", Toast.LENGTH_SHORT)
						.show();
				mExitTime = System.currentTimeMillis();
			} else {
				LzMainPage.this.finish();
				// finish() alone would leave the process running; killing it ends the app after
				// the activity closes.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MainPageAsynTask extends AsyncTask<String, Void, MainGson> {

		/**
		 * Holds the parsed home data between doInBackground and its return.
		 */
		MainGson data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isRefresh) {
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.progress);
				TextView tv = (TextView) window.findViewById(R.id.progress_text);
				tv.setText("加载中...");
			}
		}

		@Override
		protected MainGson doInBackground(String... param) {
			// Both GET URLs are the stored host plus a fixed path, so an unset host gives a
			// relative URL.
			StringBuffer buf = new StringBuffer();
			StringBuffer userbuf = new StringBuffer();
			buf.append(host);
			buf.append("/mobile/index.ashx?action=GetHomeData");
			userbuf.append(host);
			userbuf.append("/mobile/index.ashx?action=GetUserInfo");
			try {
				Log.i(tag, "buf:" + buf.toString());
				// The three requests run one after another on the background thread; any network,
				// JSON or parse exception, including an empty data list at get(0), lands in the
				// catch and yields null.
				String result = HttpUtils.doGet(buf.toString(), context);// 首页数据
				Log.i(tag, "result:" + result);
				String useInforesult = HttpUtils.doGet(userbuf.toString(),
						context);// 用户数据
				Log.i(tag, "useInforesult:" + useInforesult);
				// the login goes in the POST body, not in the URL
				Map<String, String> login = new HashMap<String, String>();
				login.put("loginName", name);
				login.put("password", password);
				String countjson = HttpUtils.doPost(
						"http://portal.example:8800/GetTaskCountByLogin.ashx", login, context);// 待办事宜：count总数
				Log.i(tag, "countjson:" + countjson);
				// ugson is assigned here, before data is returned, so onPostExecute can read it
				// whenever data is non-null.
				data = JsonUtils.parseUserFromJson(result,
						MainGson.class);
				ugson = JsonUtils.parseUserFromJson(useInforesult,
						UserGson.class);
				JSONObject json = new JSONObject(countjson);
				// The server count is stored as text on the first item, e.g. Count 5 becomes "5",
				// which getView then shows as a badge.
				data.getData().get(0).setUnReadCount(json.get("Count") + "");
				return data;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null tells onPostExecute to show the failure toast and keep the old grid contents.
			return null;
		}

		@Override
		protected void onPostExecute(MainGson data) {
			super.onPostExecute(data);
			// Called even when the dialog was never shown, which is the case on every refresh.
			dialog.dismiss();
			if (data != null) {

				// The avatar URL is also saved under USER_ICON so it can be read back from the
				// shared preferences.
				asyncImageLoader.loadPortrait(ugson.getData().getAvatarUrl(), usericon);
				ed.putString("USER_ICON", ugson.getData().getAvatarUrl());
				username.setText(ugson.getData().getDisplayName());

				// Login and display names go into the same preferences file as the server
				// settings, and the single commit() writes all three keys at once.
				ed.putString("SYREVIO_LOGINNAME ", ugson.getData()
						.getLoginName());
				ed.putString("PREF_DISPLAYNAME", ugson.getData()
						.getDisplayName());
				ed.commit();
				// The adapter keeps the parsed list itself and replaces any previous list;
				// notifyDataSetChanged makes the grid redraw from it.
				adapter.setData(data.getData());
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
			}
			// Ends the pull-to-refresh state in both the success and failure paths.
			mPullRefreshGridView.onRefreshComplete();
		}

	}

	class GridAdapter extends BaseAdapter {

		LinkedList<Data> d;
		LayoutInflater mInflater;

		public GridAdapter(Context c) {
			mInflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			// Reports 0 items until the first successful load, so getItem and getView are not
			// reached while d is null.
			return d == null ? 0 : d.size();
		}

		@Override
		public Object getItem(int position) {

			return d.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		public void setData(LinkedList<Data> d) {
			this.d = d;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled: the child views are looked up once when a row is inflated, then
			// read back from the row's tag when it is reused.
			ViewHolder item;
			if (convertView == null) {
				item = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mainpage_gridview,
						parent, false);
				item.icon = (ImageView) convertView
						.findViewById(R.id.lz_mainpage_icon);
				item.newmsg = (TextView) convertView
						.findViewById(R.id.lz_mainpage_newmsg);
				item.title = (TextView) convertView
						.findViewById(R.id.lz_mainpage_text);
				convertView.setTag(item);
			} else {
				item = (ViewHolder) convertView.getTag();
			}

			// The icon URL is set as the recycled ImageView's tag before the load request for that
			// same URL.
			item.icon.setTag(d.get(position).getIconUrl());
			asyncImageLoader.loadPortrait(d.get(position).getIconUrl(), item.icon);

			String count = d.get(position).getUnReadCount();

			// Only the exact string "0" hides the badge; any other value, including null, keeps it
			// visible and shows that text.
			if ("0".equals(count)) {
				item.newmsg.setVisibility(View.INVISIBLE);
			} else {
				item.newmsg.setVisibility(View.VISIBLE);
				item.newmsg.setText(count);
			}
			item.title.setText(d.get(position).getText());
			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView newmsg;
			TextView title;
		}

	}

	class ExitTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Logoff is sent as a POST to the stored host with the user name, password and MAC
			// address as form fields.
			StringBuffer url = new StringBuffer();
			url.append(host);
			url.append("/mobile/index.ashx?action=Logoff");
			// the login goes in the POST body, not in the URL
			Map<String, String> form = new HashMap<String, String>();
			form.put("UserName", name);
			form.put("Password", password);
			form.put("MacId", macid);
			try {
				String result = HttpUtils.doPost(url.toString(), form, context);
				System.out.println("result:" + result);
			} catch (Exception e) {
				LzMainPage.this.finish();
				e.printStackTrace();
			}
			// Caches are cleared whether or not the Logoff post succeeded, and the task always
			// returns false, so onPostExecute closes the activity in every case.
			AsyncImageLoader.clearCache();
			DataCleanManager.cleanInternalCache(context);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			LzMainPage.this.finish();
		}

	}

	class UpdateTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// "-1" marks a failed request; onPostExecute skips parsing when it sees it.
			String result = "-1";
			try {
				result = HttpUtils.doGet(
						"http://portal.example:8800/GetVersion.ashx", context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!"-1".equals(result)) {
				// The reply is parsed as a JSON array of UpdateBean; a null result skips the
				// update check.
				LinkedList<UpdateBean> data = JsonUtils
						.parseUserFromJsons(
								result,
								new TypeToken<LinkedList<UpdateBean>>() {
								}.getType());
				if (data != null) {
					for (UpdateBean bean : data) {
						// The type string must match exactly as spelled here; every matching entry
						// starts a check with its own version.
						if ("AndriodMobileVersion".equals(bean.getMobileType())) {
							String serversion = bean.getVersion();
							try {
								UpdateManager.getUpdateManager()
										.checkAppUpdate(serversion, context,
												true, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

	}

}
