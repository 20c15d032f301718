/*
 * Shows a paged list of task items fetched from a server endpoint chosen by the incoming title.
 * Every load runs a SubTaskListTask: the first load, a pull-down, a pull-up, or a child screen
 * finishing with result code 2. The task POSTs the stored login with the page number and size,
 * parses the JSON into Authors and hands them, with the current state, to NewTaskAdapter. pageid,
 * state and isRefresh are shared between the callbacks and the task, so each caller sets them
 * before execute(). Tapping an item opens ManageActivity or ManageActivity2 for a result.
 */
package com.syrevio.luzhoulj.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.newui.adapters.NewTaskAdapter;
import com.syrevio.luzhoulj.newui.beans.Authors;
import com.syrevio.luzhoulj.ui.ManageActivity;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SubTaskList extends Activity {

	private NewTaskAdapter adapter;
	private Context context;
	private String category;
	private String url;
	private String tag = "SubTaskList";
	private PullToRefreshListView mPullRefreshListView;
	private TextView title;
	private String name;
	private String user;
	private String pwd;
	private ImageView back;
	/**
	 * 1-based page to request. Pull-down resets it to 1, pull-up increments it first, and a failed
	 * pull-up takes it back: with pages 1 and 2 loaded it is 2, a failed request for 3 restores 2.
	 */
	private int pageid = 1;
	/**
	 * Page size sent as rowLimit, and also the end-of-data threshold: a page with fewer rows than
	 * this shows the finished toast.
	 */
	private int limit = 10;
	private Window window;
	private AlertDialog dialog;
	/**
	 * False only until the first pull or result-triggered reload. While it is false, onPreExecute
	 * shows the blocking progress dialog, so only the initial load from onCreate gets that dialog.
	 */
	private boolean isRefresh;
	public static final int NORMAL = 0;
	public static final int PULL_DOWN = 1;
	public static final int PULL_UP = 2;
	/**
	 * Kind of load in progress. onPostExecute hands it to the adapter with the rows and uses it to
	 * undo pageid only for PULL_UP.
	 */
	private int state;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Checks the result code the child set, not the request code, so either detail screen can
		// trigger a reload by finishing with 2; any other result leaves the list as it is.
		if (resultCode == 2) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					label);
			// Reloads from page 1 as a pull-down, so no progress dialog appears.
			pageid = 1;
			state = PULL_DOWN;
			isRefresh = true;
			new SubTaskListTask().execute(url, pageid + "", limit + "");
			mPullRefreshListView.setRefreshing(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_task_list);
		context = this;
		back = (ImageView) findViewById(R.id.lz_back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		state = NORMAL;
		title = (TextView) findViewById(R.id.categoty_title);
		// Cancelling the progress dialog, e.g. with the back key during the first load, closes the
		// whole screen instead of leaving an empty list.
		dialog = new AlertDialog.Builder(this).setOnCancelListener(
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();

		name = getIntent().getStringExtra("title");
		category = getIntent().getStringExtra("category");
		// When nothing is stored, both credentials fall back to the literal default rather than
		// null, so the request still goes out.
		user = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE)
				.getString("SYREVIO_USERNAME", "xxx");
		pwd = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE)
				.getString("SYREVIO_PASSWORD", "xxx");
		// Only the first title TaskList offers picks the pending-items endpoint; every other
		// title, null included, picks the finished-items one. Both URLs end in '?' so
		// doInBackground can append the query.
		if ("待办事项".equals(name)) {
			url = "http://tasks.example:8800/GetTaskItemsByLogin.ashx?";
		} else {
			url = "http://tasks.example:8800/GetTaskItemsOverByLogin.ashx?";
		}
		title.setText(name);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setMode(mPullRefreshListView.getMode() == Mode.BOTH ? Mode.PULL_FROM_START
				: Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(tag, "下拉刷新");
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						mPullRefreshListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Do work to refresh the list here.
						pageid = 1;
						state = PULL_DOWN;
						isRefresh = true;
						new SubTaskListTask().execute(url, pageid + "", limit
								+ "");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.i(tag, "上拉更多");
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						mPullRefreshListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						state = PULL_UP;
						isRefresh = true;
						// The pre-increment advances pageid before the request, so with page 1
						// loaded this asks for page 2.
						new SubTaskListTask().execute(url, ++pageid + "",
								limit + "");

					}
				});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		adapter = new NewTaskAdapter(context);
		actualListView.setAdapter(adapter);

		// Initial load; isRefresh is still false here, so the progress dialog appears.
		new SubTaskListTask().execute(url, pageid + "", limit + "");

		// 跳转
		actualListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String taskFromType = ((Authors) parent
						.getItemAtPosition(position)).getTaskFromType();
				String taskId = ((Authors) parent.getItemAtPosition(position))
						.getTaskID();
				String instanceId = ((Authors) parent.getItemAtPosition(position))
						.getInstanceId();
				// Items whose source type matches this string go to ManageActivity with request
				// code 1. All others go to ManageActivity2 with request code 2, plus the source
				// type and instance id.
				if ("协同办公".equals(taskFromType)) {
					startActivityForResult(new Intent(context,
							ManageActivity.class).putExtra("category",
							category).putExtra("id", taskId).putExtra("title",
							getIntent().getStringExtra("title")).putExtra(
							"name", name), 1);
				} else {
					startActivityForResult(new Intent(context,
							ManageActivity2.class).putExtra("taskid",
							((Authors) parent.getItemAtPosition(position))
									.getTaskID()).putExtra("name", name)
							.putExtra("taskfrom",
									taskFromType).putExtra("instanceId", instanceId), 2);
				}

			}
		});

	}

	class SubTaskListTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isRefresh) {
				// Skips the dialog when the activity is already finishing and no longer has a
				// screen to show it on.
				if (!((Activity) context).isFinishing()) {
					dialog.show();
					// The layout is swapped in only after show(), because AlertDialog installs its
					// own content when first shown and would overwrite an earlier one.
					window = dialog.getWindow();
					window.setContentView(R.layout.progress);
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String respvalue = null;
			try {
				StringBuffer buffer = new StringBuffer();
				// With page 1 and limit 10 the request URL becomes the endpoint followed by
				// '&startPage=1&rowLimit=10', the endpoint's own '?' coming before the first '&'.
				buffer.append(params[0]);
				buffer.append("&startPage=" + params[1]);
				buffer.append("&rowLimit=" + params[2]);
				// the login goes in the POST body, not in the URL
				Map<String, String> login = new HashMap<String, String>();
				login.put("loginName", user);
				login.put("password", pwd);
				Log.i(tag, "buffer:" + params[0] + "&startPage=" + params[1]
						+ "&rowLimit=" + params[2]);
				respvalue = HttpUtils.doPost(buffer.toString(), login, context);
				Log.i(tag, "result:" + respvalue);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// doPost answers "-1" when the request fails
			return "-1".equals(respvalue) ? null : respvalue;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed unconditionally because this task does not track whether onPreExecute
			// showed it.
			dialog.dismiss();
			int size = 0;
			if (result != null) {
				Type listType = new TypeToken<LinkedList<Authors>>() {
				}.getType();
				LinkedList<Authors> authors = JsonUtils.parseUserFromJsons(
						result, listType);
				size = authors.size();
				adapter.setData(authors, state);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
				// A failed pull-up undoes the increment, so the next pull-up asks for the same
				// page again.
				if (state == PULL_UP) {
					pageid--;
				}
			}
			// A page of 7 rows with limit 10 means no further page, so the done toast shows;
			// exactly 10 rows may still be followed by more.
			if (result != null && size < limit) {
				Toast.makeText(context, "数据加载完成", Toast.LENGTH_SHORT).show();
			}
			// Runs on success and on failure, so the pull header or footer always stops spinning.
			mPullRefreshListView.onRefreshComplete();
		}

	}
}
