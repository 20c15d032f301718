/*
 * Shows a fixed two-entry menu, one for pending and one for finished tasks, built from the
 * parallel titles and subtitles arrays through a SimpleAdapter. Tapping an entry opens SubTaskList
 * with that entry's title, which SubTaskList uses to choose its endpoint. Pulling the list down
 * only waits three seconds in GetDataTask before ending the refresh indicator, and every exit
 * reports RESULT_OK to the caller.
 */
package com.syrevio.luzhoulj.newui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrevio.luzhoulj.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskList extends Activity {
	
	private Context context;
	/**
	 * Each titles[i] pairs with subtitles[i]. Both arrays must keep the same length, because the
	 * loop in onCreate walks titles.length and reads subtitles by the same index.
	 */
	private String[] titles={"待办事项","已办事项"};
	private String[] subtitles={"我的待办/待批/待阅事项列表","我的已办/已批/已阅事项列表"};
	private List<Map<String,Object>> data;
	private SimpleAdapter adapter;
	private String tag="TaskList";
	private PullToRefreshListView mPullRefreshListView;
	private TextView title;
	private ImageView back;
	/**
	 * Taken from the launching intent and copied into every row map under num; null when the
	 * caller sets no such extra.
	 */
	private String unRead;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_task_list);
		context=this;
		back = (ImageView) findViewById(R.id.lz_back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.categoty_title);
		title.setText(getIntent().getStringExtra("title"));
		unRead=getIntent().getStringExtra("unRead");
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		data=new LinkedList<Map<String,Object>>();
		for(int i=0;i<titles.length;i++){
			HashMap<String,Object> map=new HashMap<String, Object>();
			map.put("icon", R.drawable.folder);
			map.put("title", titles[i]);
			map.put("subtitle", subtitles[i]);
			map.put("num", unRead);
			data.add(map);
		}
		// Only icon, title and subtitle are bound, each to the view id at the same position in the
		// id array.
		adapter=new SimpleAdapter(context, data, 
				R.layout.categoty_list, new String[]{"icon","title","subtitle"}, new int[]{R.id.category_item_icon,R.id.categoty_item_title,R.id.categoty_item_vicetitle});
		actualListView.setAdapter(adapter);
		actualListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 1 and 2 open SubTaskList for the first and second title respectively;
				// any other position does nothing. Only the title extra is passed on.
				switch (position) {
				case 1:
					startActivity(new Intent(context, SubTaskList.class).putExtra("title", "待办事项"));
					break;
				case 2:
					startActivity(new Intent(context, SubTaskList.class).putExtra("title", "已办事项"));
					break;
				default:
					break;
				}
				
			}
		});
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Simulates a background job.
			try {
				// Sleeps off the UI thread; an interrupt simply ends the wait early, and the empty
				// result is ignored.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// Stops the pull indicator started in onRefresh; the list contents never change.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	@Override
	public void finish() {
		Log.i(tag, "finish");
		// Both the back arrow and the default back-key handling go through finish(), so the caller
		// always receives RESULT_OK.
		setResult(RESULT_OK);
		super.finish();
	}
}
