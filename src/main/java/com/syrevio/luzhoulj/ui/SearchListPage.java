/*
 * Shows paged search results for the "keyword" extra and keeps a search history in preferences.
 * onCreate builds the list with a "load more" footer and starts SearchTask for page 1. The task
 * GETs one page from the stored server address, parses it into SearchGson and appends the keyword
 * to the history, which is stored as a Base64 string of a serialized ArrayList. On the main thread
 * the task hands the page to the adapter and posts a Handler message that shows or hides the
 * footer, or closes the screen when nothing matched. A pull-down refresh goes through MSG_LOADING,
 * which resets to page 1 and replaces the rows; a footer tap fetches the next page and appends it.
 * finish() returns the latest encoded history to the caller.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.beans.SearchBean;
import com.syrevio.luzhoulj.beans.SearchGson;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.codec.binary.Base64;

/**
 * 搜索列表页
 *
 */
public class SearchListPage extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener{
	
	private PullToRefreshView pullToRefreshView;
	/**
	 * Static, so the value is shared by every instance. isRefresh decides whether a load replaces
	 * the rows and skips the modal dialog (true) or appends them and shows the dialog (false);
	 * isRefreshing is only logged and reset.
	 */
	public static boolean isRefresh = false;
	public static boolean isRefreshing = false;
	private AlertDialog dialog;
	private SearchAdapter search_adapter;
	private ListView search_list;
	private TextView title;
	private ImageView lz_back;//返回键
	private String host;
	/**
	 * History string read once in initView; writeToXml starts from this value on every call.
	 */
	private String record;
	private Context context;
	private SharedPreferences.Editor editor;//写入缓存
	/**
	 * Set only by writeToXml, so it stays null until a load succeeds; finish() returns it either
	 * way.
	 */
	private String listBase64;
	private View footview;//list的footview
	private TextView text;
	private String keyword;
	private String update_time;
	
	private int limit = 10;//每页的数据量
	/**
	 * Pages are 1-based; limit is sent as Limit and is also the size that counts as a full page.
	 */
	private int page = 1;
	
	private String tag = "SearchListPage";
	
	private static final int MSG_LOADING = 1;
	private static final int MSG_NONE = 2;
	private static final int MSG_NOMORE = 3;
	private static final int MSG_MORE = 4;
	private ArrayList<String> list = new ArrayList<String>();
	private SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_fragment_list);
		initView();
		new SearchTask(this).execute(page+"");
	}
	
	private void initView() {
		context = this;
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.search_pull_refresh_view);
		pullToRefreshView.setOnHeaderRefreshListener(this);
		search_list = (ListView) findViewById(R.id.search_list);
		title = (TextView) findViewById(R.id.search_keyword);
		lz_back = (ImageView) findViewById(R.id.lz_back);
		search_list.setOnItemClickListener(this);
		lz_back.setOnClickListener(this);
		keyword = getIntent().getStringExtra("keyword");
		title.setText(keyword == null ? "" : keyword);
		dialog = new AlertDialog.Builder(this).create();
		
		host = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).
				getString("SYREVIO_SERVER_ADDRESS", "");
		record = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).
				getString("SYREVIO_SEARCHR_RECORD", "");
		editor = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).edit();
		
		//加载footview
		footview = LayoutInflater.from(this).inflate(R.layout.footview, null);
		text = (TextView) footview.findViewById(R.id.foot_text);
		text.setOnClickListener(this);
		search_list.addFooterView(footview);
		search_adapter = new SearchAdapter();
		search_list.setAdapter(search_adapter);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// There are no header views, so the click position indexes the wrapped adapter's data
		// directly.
		HeaderViewListAdapter listAdapter = (HeaderViewListAdapter)parent.getAdapter();
		search_adapter = (SearchAdapter)listAdapter.getWrappedAdapter();
		SearchBean bean = (SearchBean) search_adapter.getItem(position);
		String category = bean.getCategory();
		String ID = bean.getId();
		String titlecontent = bean.getTitle();
		
		//工作项
		if("WorkItem".equals(category)) {
			startActivityForResult(new Intent(this, ManageActivity.class)
				.putExtra("category", category)
				.putExtra("id", ID)
				.putExtra("title", titlecontent), 1);
		} else if("Document".equals(category)) {
			startActivity(new Intent(this, OnLineWatch.class)
					.putExtra("online_url", bean.getReadUrl())
					.putExtra("title", titlecontent));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a ManageActivity return with result code 2 makes the list reload.
		if(requestCode == 1 && resultCode == 2) {
			pullToRefreshView.headerRefreshing();//通知刷新
		}
	}

	//所有的点击事件
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.lz_back) {
			finish();
		} else if(id == R.id.foot_text) {
			isRefresh = false;
			// Pre-increment: after page 1 the tap requests "2"; isRefresh false makes the new rows
			// append and the dialog show.
			new SearchTask(this).execute(++page+"");
		}
	}
	
	//结束该activity时，将最新的搜索记录作为结果返回
	@Override
	public void finish() {
		Log.i(tag, "finish");
		Intent data = new Intent();
		data.putExtra("SYREVIO_SEARCHR_RECORD", listBase64);
		setResult(RESULT_OK, data);
		super.finish();
	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		Log.i(tag, "onHeaderRefresh");
		// A pull refresh hides the modal dialog, since the pull view shows progress, and stamps
		// the time, e.g. "2024-01-05 09:30:00" in this pattern.
		isRefresh = true;
		update_time = sf.format(new Date());
		view.setLastUpdated(update_time);
		// The reload is posted rather than started here; MSG_LOADING resets page and starts the
		// task on the main thread.
		mHandler.sendEmptyMessage(MSG_LOADING);
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NONE:
				Toast.makeText(context, "没有相关数据", Toast.LENGTH_LONG).show();
				// Reached only when page 1 came back empty, so the screen closes after the toast.
				finish();
				break;
			case MSG_NOMORE:
				footview.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				Toast.makeText(context, "数据加载完", Toast.LENGTH_LONG).show();
				break;
			case MSG_MORE:
				footview.setVisibility(View.VISIBLE);
				text.setVisibility(View.VISIBLE);
				break;
			
			case MSG_LOADING:
				// Resetting page here keeps a later footer tap counting from 2.
				page = 1;
				new SearchTask(context).execute(page+"");
				break;
			}
		}
	};
	
	//adapter为list提供数据
	class SearchAdapter extends BaseAdapter {
		
		/**
		 * The last parsed page; setData points its data at dt, so getCount, getItem and getView
		 * see every accumulated row.
		 */
		SearchGson sgson;
		private LinkedList<SearchBean> dt = new LinkedList<SearchBean>();
		
		AsyncImageLoader asyncImageLoader;
		LayoutInflater mInflater;
		
		public SearchAdapter() {
			asyncImageLoader = AsyncImageLoader.getInstance();
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			int size;
			// Before the first successful load there is no result, so the list reports zero rows.
			if(sgson == null)
				size = 0;
			else
				size = sgson.getData().size();
			Log.i(tag, "size:"+size);
			return size;
		}

		@Override
		public Object getItem(int position) {
			Log.i(tag, "getItem:"+position);
			return sgson.getData().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null) {
				holder = new ViewHolder();
				// New rows are inflated and their views cached in a ViewHolder tag; recycled rows
				// reuse the tag and skip findViewById.
				convertView = mInflater.inflate(R.layout.search_list, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.doc_list_image);
				holder.title = (TextView) convertView.findViewById(R.id.doc_list_text);
				holder.time = (TextView) convertView.findViewById(R.id.doc_list_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			asyncImageLoader.loadPortrait(sgson.getData().get(position).getIconUrl(), holder.icon);
			holder.title.setText(sgson.getData().get(position).getTitle() + "");
			holder.time.setText(sgson.getData().get(position).getUpdateTime());
			return convertView;
		}
		
		/**
		 * A refresh clears dt first, a footer load keeps it. Example: page 1 with 10 rows then
		 * page 2 with 4 rows gives 14 rows in dt, which then replaces the page's own list.
		 */
		public void setData(SearchGson sgson, boolean isRefresh) {
			this.sgson = sgson;
			if(isRefresh) {
				dt.clear();
			}
			dt.addAll(sgson.getData());
			sgson.setData(dt);
		}
		
		public SearchGson getData() {
			return sgson;
		}
		
		public void clear() {
			dt.clear();
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
			TextView time;
		}
	}
	class SearchTask extends AsyncTask<String, Void, SearchGson> {

		Context context;
		SearchGson sgson;
		
		public SearchTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(tag, "isRefresh:"+isRefresh);
			// The dialog is skipped on a pull refresh and when the activity is already finishing.
			if(!isRefresh) {
				if(!((Activity) context).isFinishing()) {
					dialog.show();
					Window window = dialog.getWindow();
					window.setContentView(R.layout.progress);
					TextView text = (TextView) window.findViewById(R.id.progress_text);
					text.setText("加载中...");
				}
				
			}
				
		}

		@Override
		protected SearchGson doInBackground(String... params) {
			try {
				Log.i(tag, "刷新中:"+isRefreshing);
				StringBuffer url = new StringBuffer();
				url.append(host);
				// URLEncoder throws on a null keyword; the catch then returns null and the failure
				// toast is shown.
				url.append("/mobile/index.ashx?action=Search&KeyWord="
						+URLEncoder.encode(keyword, "utf-8")
						+"&page="+params[0]+"&Limit="+limit);
				Log.i(tag, "url:"+url.toString());
				String result = HttpUtils.doGet(url.toString(), context);
				Log.i(tag, "result:"+result);
				//以下代码是将数据解析为gson的过程
				sgson = JsonUtils.parseUserFromJson(result, SearchGson.class);
				writeToXml(keyword);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return sgson;
		}

		/**
		 * 以下代码是将数据写入缓存
		 * @param condition
		 * @throws Exception
		 */
		private void writeToXml(String condition) throws Exception {
			// Cleared first so a missing stored record yields a history with just this keyword.
			list.clear();
			if(!"".equals(record)) {
				// Reverses the encoding below: Base64 decode, then Java deserialization back to
				// ArrayList<String>.
				byte[] base64Bytes = Base64.decodeBase64(record.getBytes());
				ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
				list = (ArrayList<String>) ois.readObject();
				ois.close();
			}
			list.add(condition);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(list);
			// This string is both persisted and kept in listBase64 for finish() to return.
			listBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
			editor.putString("SYREVIO_SEARCHR_RECORD", listBase64);
			editor.commit();
			
			oos.close();
		}

		@Override
		protected void onPostExecute(SearchGson result) {
			super.onPostExecute(result);
			Log.i(tag, "刷新完成:"+isRefreshing);
			if(!isRefresh)
				dialog.dismiss();
			if(result != null) {
				int pagesize = result.getData().size();
				// With limit 10: 10 rows means more may follow; 0 rows on page 1 means no results
				// at all; anything else, e.g. 4 rows, ends paging and resets page to 1.
				if(pagesize >= limit) {
					mHandler.sendEmptyMessage(MSG_MORE);
				} else if(pagesize == 0 && page == 1) {
					mHandler.sendEmptyMessage(MSG_NONE);
				} else {
					page = 1;
					mHandler.sendEmptyMessage(MSG_NOMORE);
				}
				
				// The adapter is updated even when MSG_NONE was posted, because the handler runs
				// that message only after this method returns.
				search_adapter.setData(result, isRefresh);
				search_adapter.notifyDataSetChanged();
				pullToRefreshView.onHeaderRefreshComplete();
				isRefreshing = false;
			} else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_LONG).show();
				// The pull view's refreshing state is ended on failure too.
				pullToRefreshView.onHeaderRefreshComplete();
			}
		}
	}
}
