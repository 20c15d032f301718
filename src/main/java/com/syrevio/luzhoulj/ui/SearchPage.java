/*
 * Lets the user type a search keyword or pick one from a saved history list, and hands that
 * keyword to SearchListPage, started for a result. The history is stored in the shared preferences
 * value SYREVIO_SEARCHR_RECORD as Base64 text of a serialized ArrayList<String>. It is decoded,
 * reversed, stripped of repeats and bound to the list view, first in onCreate and again in
 * onActivityResult, so the list matches the stored value whenever the started page returns. The
 * back key must be pressed twice within two seconds; the second press runs ExitTask, which posts a
 * logoff, clears caches and then finishes the activity.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.DataCleanManager;
import com.syrevio.luzhoulj.utils.HttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class SearchPage extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	private EditText edittext;
	private Button search_button;
	private ArrayAdapter<String> radapter;
	private ImageView image_back;
	private SharedPreferences share;
	/**
	 * Raw Base64 history string from preferences; an empty string means no history has been saved.
	 */
	private String record;
	/**
	 * Intermediate buffers for the history decode, replaced on each reload.
	 */
	private byte[] base64Bytes;
	private ByteArrayInputStream bais;
	private ArrayList<String> recordlist;
	private ListView listview_search;
	private Context context;
	private static final String tag = "SearchPage";
	private String keyword;
	/**
	 * Time of the back press that last showed the exit toast; it starts at 0, so the first press
	 * always counts as a first press.
	 */
	private long mExitTime;
	private String host;
	private String macid;
	private String name;
	private String password;
	private String update_time;

	public AlertDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_fragment);
		context = this;
		// Server address and credentials default to empty strings and are only used by ExitTask to
		// build the logoff request.
		share=getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
		host=share.getString("SYREVIO_SERVER_ADDRESS", "");
		name = share.getString("SYREVIO_USERNAME", "");
		password = share.getString("SYREVIO_PASSWORD", "");
		WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		// Sent as the MacId field of the logoff form.
		macid = wifiInfo.getMacAddress();
		dialog=new AlertDialog.Builder(this).create();
		listview_search = (ListView) findViewById(R.id.search_recordlist);
		listview_search.setOnItemClickListener(this);
		edittext = (EditText) findViewById(R.id.search_keyword);
		search_button = (Button) findViewById(R.id.search_sure);
		search_button.setOnClickListener(this);
		image_back = (ImageView) findViewById(R.id.lz_back);
		image_back.setOnClickListener(this);

		// restore the saved search history, newest first
		try {
			record = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE)
					.getString("SYREVIO_SEARCHR_RECORD", "");
			if (!"".equals(record)) {
				// Base64 text becomes bytes, and the bytes are read back as one serialized object;
				// bad Base64 or a different stored type throws into the catch below, leaving the
				// list without an adapter.
				base64Bytes = Base64.decodeBase64(record.getBytes());
				bais = new ByteArrayInputStream(base64Bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				recordlist = (ArrayList<String>) ois.readObject();
				// Reversing before the duplicate removal puts the newest entry first and keeps
				// only its newest occurrence: stored [a, b, a, c] becomes [c, a, b, a], then [c,
				// a, b].
				Collections.reverse(recordlist);
				recordlist = (ArrayList<String>) removeDuplicateWithOrder(recordlist);
				listview_search.setAdapter(new ArrayAdapter(
						context, android.R.layout.simple_list_item_1,
						recordlist));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(tag, "resultCode:" + resultCode);
		record = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).getString(
				"SYREVIO_SEARCHR_RECORD", "");
		Log.i(tag, "record:" + record);
		// With no saved history, the list keeps whatever adapter it already had.
		if (!"".equals(record)) {
			try {
				base64Bytes = Base64.decodeBase64(record.getBytes());
				bais = new ByteArrayInputStream(base64Bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				recordlist = (ArrayList<String>) ois.readObject();
				Collections.reverse(recordlist);
				recordlist = (ArrayList<String>) removeDuplicateWithOrder(recordlist);
				listview_search.setAdapter(new ArrayAdapter(
						context, android.R.layout.simple_list_item_1,
						recordlist));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the first occurrence of each element in encounter order, because HashSet.add returns
	 * false for an element already seen; a new list is returned, so the caller's list is not
	 * changed, and an empty list gives an empty list.
	 */
	public static List removeDuplicateWithOrder(List list) {
		Set set = new HashSet();
		List newList = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (set.add(element)) {
				newList.add(element);
			}
		}
		return newList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows come from simple_list_item_1, so the clicked view is a TextView holding the
		// keyword; request code 1 makes onActivityResult reload the history on return, whatever
		// the result code.
		startActivityForResult(
				new Intent(context, SearchListPage.class).putExtra(
						"keyword", ((TextView) view).getText().toString()), 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_sure:
			// Whitespace-only input is rejected by the trim check, but the keyword passed on is
			// the untrimmed text.
			if (edittext.getText().toString() != null
					&& !"".equals(edittext.getText().toString().trim())) {
				startActivityForResult(
						new Intent(context, SearchListPage.class)
								.putExtra("keyword", edittext.getText()
										.toString()), 1);
			} else {
				Toast.makeText(context, "请输入关键字", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.lz_back:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(tag, "onKeyDown");

			// Example: a first press at t=10000 ms shows the toast and records 10000; a press at
			// 11500 gives 1500, which is not over 2000, so it starts ExitTask.
			long delaytime = System.currentTimeMillis() - mExitTime;
			 if (delaytime>2000  ) {
			 Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			 mExitTime = System.currentTimeMillis();
			 }else{
				 new ExitTask().execute();
			 }
			// Returning true consumes the back key, so the default handling never finishes the
			// activity here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs the logoff request off the UI thread, then clears caches; the activity is finished in
	 * onPostExecute.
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
				// The server reply is only printed; if the request throws, finish() is called at
				// once and the caches below are still cleared.
				String result = HttpUtils.doPost(url.toString(), form, context);
				System.out.println("result:" + result);
			} catch (Exception e) {
				finish();
				e.printStackTrace();
			}
			AsyncImageLoader.clearCache();
			DataCleanManager.cleanInternalCache(context);   
			
			// The result is always false and onPostExecute ignores it.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			finish();
		}
	}
}
