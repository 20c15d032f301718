/*
 * Shows a paged list of followed items fetched from the server, with pull-to-refresh at the top
 * and a tap-to-load footer at the bottom. Every load runs AttentionAsynTask, which builds a
 * GetFollows URL from the stored server domain plus page and limit, parses the reply and hands it
 * to the AttentionFolder adapter. The adapter replaces or appends rows depending on isRefresh. The
 * fields page, limit and isRefresh are shared between the refresh listener, the footer click, the
 * task and mHandler, so they must be set before a task starts. A second back press within two
 * seconds runs ExitTask, which posts a log-off, clears caches and closes the activity.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.beans.AttentionBean;
import com.syrevio.luzhoulj.beans.AttentionGson;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.DataCleanManager;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AttentionPage  extends Activity implements AdapterView.OnItemClickListener,PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener{
	public static final String tag="AttentionPage";
	private PullToRefreshView mPullToRefreshView;
	private ListView attention_list;
	private AttentionFolder cadapter;
	private LayoutInflater inflater;
	private SharedPreferences share;
	private View footview;
	private TextView text;
	public  String domain;
	private String name;
	private String password;
	private String macid;
	private Context context;
	private SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * When true, the next result replaces the list and no progress dialog is shown; onPostExecute
	 * sets it back to false after every load, success or failure.
	 */
	public boolean isRefresh;
	private String update_time;
	private static final int MSG_LOADING = 1;
	private static final int MSG_NOMORE = 2;
	private static final int MSG_MORE = 3;
	/**
	 * Page numbers start at 1. A footer tap raises page, a refresh resets it to 1, and a failed
	 * next-page load steps it back.
	 */
	public int page=1;
	/**
	 * Used both as the page size requested and as the test for more data: a reply with at least
	 * limit rows shows the footer.
	 */
	public int limit=30;
	public AlertDialog dialog;
	/**
	 * Starts at 0, so the first back press always shows the exit hint.
	 */
	private long mExitTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(tag, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attention);
		context=this;
		// The server address and login are read once here; later changes to these preferences are
		// not seen until the activity is created again.
		share = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
		domain=share.getString("SYREVIO_SERVER_ADDRESS", "");
		name=share.getString("SYREVIO_USERNAME", "");
		password=share.getString("SYREVIO_PASSWORD", "");
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		macid=wifi.getConnectionInfo().getMacAddress();
		// One dialog is reused for every non-refresh load; onPreExecute replaces its window
		// content with the progress layout after each show().
		dialog=new AlertDialog.Builder(this).create();
		cadapter=new AttentionFolder(this);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.attention_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        attention_list=(ListView) findViewById(R.id.attention_list);
        attention_list.setAdapter(cadapter);
        attention_list.setOnItemClickListener(this);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		footview = inflater.inflate(R.layout.footview, null);
		text = (TextView) footview.findViewById(R.id.foot_text);
		text.setOnClickListener(this);
		attention_list.addFooterView(footview);
        // The first load runs with isRefresh false and page 1, so it shows the dialog and appends
        // to the empty adapter.
        new AttentionAsynTask().execute();
	}
	class AttentionAsynTask extends AsyncTask<String, Void, AttentionGson>{
		AttentionGson attgson;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The pull header has its own indicator, so the modal dialog is shown only for the
			// first load and for footer loads.
			if(!isRefresh){
				dialog.show();
				Window window = dialog.getWindow();
				window.setContentView(R.layout.progress);
				TextView progresstext = (TextView) window.findViewById(R.id.progress_text);
				progresstext.setText("加载中...");
			}
		}
		@Override
		protected AttentionGson doInBackground(String... params) {
			try {
				StringBuffer url=new StringBuffer();
				url.append(domain);
				// page and limit are read when the task runs, so after one footer tap the query
				// ends in Page=2&Limit=30.
				url.append("/mobile/index.ashx?action=GetFollows&Page="+page+"&Limit="+limit);
				Log.i(tag, "url:"+url.toString());
				String  result= HttpUtils.doGet(url.toString(),context);
				Log.i(tag, "result:"+result);
				attgson = JsonUtils.parseUserFromJson(result, AttentionGson.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return attgson;
		}
		@Override
		protected void onPostExecute(AttentionGson result) {
			super.onPostExecute(result);
			if(!isRefresh){
				dialog.dismiss();
			}
			if(result!=null){
				int pagesize=result.getData().size();
				Log.i(tag, "pagesize:"+pagesize);
				// With limit 30, a reply of 30 rows shows the footer because another page may
				// exist; a reply of 12 rows hides it and resets page to 1.
				if(pagesize>=limit){
					mHandler.sendEmptyMessage(MSG_MORE);
				}else{
					page=1;
					mHandler.sendEmptyMessage(MSG_NOMORE);
				}
				// Must run before isRefresh is cleared below, because setData uses the flag to
				// decide between replacing and appending.
				cadapter.setData(result,isRefresh);
				cadapter.notifyDataSetChanged(); 
				mPullToRefreshView.onHeaderRefreshComplete();//刷新是需要  
				isRefresh=false;
			}else{
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
				// a failed refresh closes its header; a failed next page is asked for again
				mPullToRefreshView.onHeaderRefreshComplete();
				isRefresh=false;
				// Only footer loads raise page above 1, so only they are rolled back; page never
				// drops below 1 here.
				if(page>1){
					page--;
				}
			}

		}
	}
	/**
	 * Built on the main thread as a field, so its cases can touch views. MSG_LOADING starts a
	 * fresh first-page load, and MSG_NOMORE and MSG_MORE hide or show the footer.
	 */
	Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {   
			case MSG_LOADING:    
				page=1;
				new AttentionAsynTask().execute();
				break;   
			case MSG_NOMORE:   
				Log.i(tag, "MSG_NOMORE");
				footview.setVisibility(View.GONE);  
				text.setVisibility(View.GONE);  
				Toast.makeText(context, "数据加载完", Toast.LENGTH_SHORT).show();
				break;
			case MSG_MORE:   
				footview.setVisibility(View.VISIBLE);  
				text.setVisibility(View.VISIBLE);  
				break; 
			default:
				break;
			}
		}
	};
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		Log.i(tag, "onHeaderRefresh");
		isRefresh=true;
		update_time = sf.format(new Date());
		view.setLastUpdated(update_time );  
		mHandler.sendEmptyMessage(MSG_LOADING);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.foot_text:
			// Clearing the flag makes the new page append below the existing rows and shows the
			// progress dialog.
			isRefresh=false;
			page++;
			new AttentionAsynTask().execute();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(tag, "onItemClick");

	}
	/**
	 * After setData, data holds the same list as dt, so getCount, getItem and getView all read the
	 * accumulated rows.
	 */
	public class AttentionFolder extends BaseAdapter {	
		private LinkedList<AttentionBean> dt = new LinkedList<AttentionBean>();
		private AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance();
		private AttentionGson 	data; 
		public AttentionFolder(Context context) {
			mInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * For example, when appending, 30 held rows plus 30 new rows gives 60; when refreshing,
		 * the list is cleared first and holds only the new rows. result must not be null.
		 */
		public void setData(AttentionGson result, boolean isRefresh2) {
			data=result;
			if(isRefresh2){
				dt.clear();	
			}
			dt.addAll(data.getData());
			data.setData(dt);	  
		}
		public AttentionGson getData() {
			return data;
		}
		public int getCount() {
			// Returns 0 before the first successful load, while data is still null.
			return data==null? 0:data.getData().size();
		}

		public Object getItem(int position) {
			return data.getData().get(position);
		}
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// A recycled row keeps its ViewHolder as its tag, so findViewById runs only once for
			// each inflated view.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.attention_list, null);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.attention_item_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.attention_item_title);
				holder.viceTitle= (TextView) convertView.findViewById(R.id.attention_item_vicetitle);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			 // Runs on every bind, including recycled rows, so each ImageView is pointed at the
			 // current position's icon.
			 asyncImageLoader.loadPortrait(data.getData().get(position).getIconUrl(),holder.icon);
			holder.title.setText(data.getData().get(position).getTitle());
			holder.viceTitle.setText(data.getData().get(position).getViceTitle());

			return convertView;
		}

		class ViewHolder {

			ImageView icon;
			TextView title;
			TextView viceTitle;
		}
		private LayoutInflater mInflater;
	}
	  @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Log.i(tag, "onKeyDown");
          // Presses at 10000 ms and 11500 ms are 1500 ms apart, so the second one runs ExitTask; a
          // press at 12500 ms would only show the hint again.
          if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this,
                "再按一次退出程序", Toast.LENGTH_SHORT)
                .show();
            mExitTime = System.currentTimeMillis();

        }else{
        	new ExitTask().execute();
        }
        // The back key is always consumed here, so the default back handling never runs for it.
        isHandled = true; 
        }else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * Log-off and cache cleanup run on a background thread; onPostExecute always finishes the
     * activity afterwards.
     */
    class ExitTask extends AsyncTask<String, Void, Boolean>{
    	@Override
    	protected Boolean doInBackground(String... params) {
    		StringBuffer url=new StringBuffer();
    		url.append(domain);
    		url.append("/mobile/index.ashx?action=Logoff");
    		// the login goes in the POST body, not in the URL
    		Map<String, String> form=new HashMap<String, String>();
    		form.put("UserName", name);
    		form.put("Password", password);
    		form.put("MacId", macid);
    		try {
    			String result=HttpUtils.doPost(url.toString(),form,context);
    			System.out.println("result:"+result);
    		} catch (Exception e) {
    			// When the request fails, finish is also called here; the caches are still cleared
    			// below, and onPostExecute still runs.
    			AttentionPage.this.finish();
    			e.printStackTrace();
    		}
    		// Cleanup runs whether or not the request succeeded; the returned false is ignored by
    		// onPostExecute.
    		AsyncImageLoader.clearCache();
    		DataCleanManager.cleanInternalCache(context);   
    		return false;
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		super.onPostExecute(result);
    		AttentionPage.this.finish();
    	}
    }
}
