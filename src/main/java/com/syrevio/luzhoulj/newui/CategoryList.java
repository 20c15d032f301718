/*
 * Shows one level of a server-side category tree as a pull-to-refresh list that loads ten rows per
 * page. onCreate reads the category, parent id and title from the launching intent, then starts
 * ListAsync, which builds a GetListData URL from the stored server address and hands the parsed
 * LzListGson rows to NewCategoryAdapter. The shared fields pageid, state and isRefresh tell
 * ListAsync which page to ask for, whether to show the blocking progress dialog and whether the
 * adapter replaces or appends rows. Tapping a Folder opens another CategoryList one level down;
 * tapping an Item opens a viewer or a manage screen depending on the category.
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
import com.syrevio.luzhoulj.beans.LzList;
import com.syrevio.luzhoulj.beans.LzListGson;
import com.syrevio.luzhoulj.ui.ManageActivity;
import com.syrevio.luzhoulj.ui.OnLineWatch;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.LinkedList;

public class CategoryList extends Activity implements View.OnClickListener {
	private String tag = "CategoryList";
	private String c_title;
	private PullToRefreshListView mPullRefreshListView;
	private NewCategoryAdapter adapter;
	private String category;
	private AlertDialog dialog;
	private Window window;
	private ImageView back;
	private Context context;
	private String domain;
	private TextView title;
	private String f_id;
	/**
	 * One-based page number sent as Page; full reloads reset it to 1 and each pull-up raises it by
	 * one.
	 */
	private int pageid = 1;
	/**
	 * Page size sent as Limit; a page with fewer rows than this is taken as the last one and
	 * triggers the done toast.
	 */
	private int limit = 10;
	private String name;
	/**
	 * Starts false so only the first load shows the blocking dialog; every refresh path sets it
	 * true and nothing sets it back.
	 */
	private boolean isRefresh;
	/**
	 * One of NORMAL, PULL_DOWN or PULL_UP; ListAsync reads it when its result arrives, not when
	 * the request starts, to choose replace or append.
	 */
	private int state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_task_list);
		initData();
		initView();

		// f_id is null when the intent has no id extra; the check sends an empty Parent instead of
		// the text null that string concatenation would give.
		new ListAsync().execute(category, "" + (f_id == null ? "" : f_id),
				pageid + "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 from a child screen started with request code 1 triggers a full reload
		// from page 1; any other code leaves the list as it is.
		if (resultCode == 2) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// Update the LastUpdatedLabel
			mPullRefreshListView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(label);
			pageid = 1;
			// The reload replaces the rows instead of appending them.
			state = PULL_DOWN;
			isRefresh = true;
			new ListAsync().execute(category, "" + (f_id == null ? "" : f_id),
					pageid + "");
			mPullRefreshListView.setRefreshing(false);
		}
	}

	/**
	 * Must run before initView, because initView attaches the adapter created here and shows
	 * c_title.
	 */
	private void initData() {
		context = this;
		f_id = getIntent().getStringExtra("id");
		c_title = getIntent().getStringExtra("title");
		category = getIntent().getStringExtra("category");
		name = getIntent().getStringExtra("title");
		// Server base URL read from private preferences, with an empty default when none is
		// stored; every request URL starts with it.
		domain = getSharedPreferences("SYREVIO_USER_PREFERENCES",
				Activity.MODE_PRIVATE).getString(
				"SYREVIO_SERVER_ADDRESS", "");

		state = NORMAL;
		adapter = new NewCategoryAdapter();
		// The dialog shell later filled with the progress layout; cancelling it finishes the
		// activity instead of leaving it without data.
		dialog = new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.lz_back);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.categoty_title);
		title.setText(c_title + "");
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		ListView actualListView = mPullRefreshListView.getRefreshableView();

		actualListView.setAdapter(adapter);
		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The offset of one accounts for the row the pull-to-refresh list places
						// ahead of the adapter's rows, so position 1 maps to dt index 0.
						LzList category_item = (LzList) adapter.getItem(position - 1);
						String item_id = category_item.getID();
						String item_type = category_item.getItemType();
						String item_title = category_item.getTitle();
						// A folder opens a new CategoryList one level down, passing the folder's
						// id as the new parent and keeping the same category; request code 1 lets
						// a result code 2 from it reload this list.
						if ("Folder".equals(item_type)) {
							Intent categoty = new Intent(context,
									CategoryList.class);
							categoty.putExtra("title", item_title);
							categoty.putExtra("id", item_id);
							categoty.putExtra("category", category);
							startActivityForResult(categoty, 1);
						} else if ("Item".equals(item_type)) {
							// Document and Report items open the online viewer with the item's
							// read URL, while ReadAsynTask sends a GetDocumentById request for the
							// same id in the background.
							if ("Document".equals(category)
									|| "Report".equals(category)) {
								startActivity(new Intent(context,
										OnLineWatch.class)
										.putExtra("online_url",
												category_item.getReadUrl())
										.putExtra("title",
												category_item.getTitle())
										.putExtra("_id",
												category_item.getID()));
								new ReadAsynTask().execute(item_id);
							} else if ("WorkItem".equals(category)) {
								// 待办功能文件管理
								startActivityForResult(
										new Intent(
												context,
												ManageActivity.class)
												.putExtra("category", category)
												.putExtra("id", item_id)
												.putExtra("up_id", f_id)
												.putExtra("title",
														getIntent()
																.getStringExtra(
																		"title")),
										1);
							} else if ("Contact".equals(category)) {
								// contacts: no action
							} else if ("Mail".equals(category)) {
								// mail: no action
							}
						}
					}
				});
		// Picks BOTH, which allows pull-down reload and pull-up next page, unless the mode is
		// already BOTH, in which case only pulling from the start remains.
		mPullRefreshListView
				.setMode(mPullRefreshListView.getMode() == PullToRefreshBase.Mode.BOTH ? PullToRefreshBase.Mode.PULL_FROM_START
						: PullToRefreshBase.Mode.BOTH);
		// 设置上拉刷新或下拉刷新监听
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Pull-down restarts at page 1, and PULL_DOWN makes the adapter replace
						// its rows with the returned page.
						pageid = 1;

						state = PULL_DOWN;
						isRefresh = true;
						new ListAsync().execute(category, ""
								+ (f_id == null ? "" : f_id), pageid + "");

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// PULL_UP makes the adapter append the returned rows to those already
						// shown.
						state = PULL_UP;

						isRefresh = true;
						// pageid is incremented before the request; for example, after page 1 the
						// pull-up asks for Page=2. A failed request takes it back.
						new ListAsync().execute(category, ""
								+ (f_id == null ? "" : f_id), (++pageid) + "");

					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}
	}

	/**
	 * Backs the list with dt, which ListAsync fills through setData; each getView call reads its
	 * row straight from dt.
	 */
	class NewCategoryAdapter extends BaseAdapter {
		private LinkedList<LzList> dt = new LinkedList<LzList>();
		private AsyncImageLoader asyncImageLoader;

		public NewCategoryAdapter() {
			asyncImageLoader = AsyncImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			return dt.size();
		}

		@Override
		public Object getItem(int position) {
			return dt.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		public final class ViewHolder {
			ImageView icon;
			TextView title;
			TextView viceTitle;
			TextView fileNew;
			TextView folderAdd;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.categoty_list, null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.category_item_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.categoty_item_title);
				holder.viceTitle = (TextView) convertView
						.findViewById(R.id.categoty_item_vicetitle);
				holder.folderAdd = (TextView) convertView
						.findViewById(R.id.categoty_item_add);
				holder.fileNew = (TextView) convertView
						.findViewById(R.id.categoty_item_new);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every row goes through the one shared AsyncImageLoader instance, which is also given
			// the target view for the icon.
			asyncImageLoader.loadPortrait(dt.get(position).getIconUrl(),
					holder.icon);
			holder.title.setText(dt.get(position).getTitle() + "");

			holder.viceTitle.setText(dt.get(position).getViceTitle() + "");

			// Folders with IsParent show the unread count only when it is nonzero, other folders
			// none. Items show the new marker when unread.
			String type = dt.get(position).getItemType();
			if ("Folder".equals(type)) {
				holder.fileNew.setVisibility(View.GONE);
				Boolean isParent = dt.get(position).isIsParent();
				if (isParent) {
					int count = dt.get(position).getUnReadCount();
					if (count != 0) {
						holder.folderAdd.setVisibility(View.VISIBLE);
						holder.folderAdd.setText(count + "");
					} else {
						holder.folderAdd.setVisibility(View.GONE);
					}
				} else {
					holder.folderAdd.setVisibility(View.GONE);
				}
			} else if ("Item".equals(type)) {
				boolean isNew = dt.get(position).isIsUnRead();
				if (isNew) {
					holder.fileNew.setVisibility(View.VISIBLE);
					holder.folderAdd.setVisibility(View.GONE);
				} else {
					holder.fileNew.setVisibility(View.GONE);
					holder.folderAdd.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		/**
		 * NORMAL and PULL_DOWN replace dt with the returned list itself; PULL_UP appends to it, so
		 * 10 rows followed by a second page of 10 give 20. Any other state value leaves dt
		 * unchanged.
		 */
		public void setData(LinkedList<LzList> result, int state) {
			switch (state) {
			case NORMAL:
				dt = result;
				break;
			case PULL_DOWN:
				dt = result;
				break;

			case PULL_UP:
				dt.addAll(result);
				break;
			}
		}
	}

	/**
	 * Requests a document by id; an exception gives a null result, and with no onPostExecute
	 * defined the response only reaches the log.
	 */
	class ReadAsynTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				StringBuffer url = new StringBuffer();
				url.append(domain);
				url.append("/mobile/index.ashx?action=GetDocumentById&Id="
						+ params[0]);
				Log.i(tag, "url:" + url.toString());
				result = HttpUtils.doGet(url.toString(), context);
				Log.i(tag, "result:" + result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

	}

	/**
	 * Loads one page; the params are category, parent id and page number, in that order.
	 */
	class ListAsync extends AsyncTask<String, Void, LzListGson> {
		LzListGson lzgson;
		String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown only for a load that is not a refresh, and is skipped once the
			// activity is finishing.
			if (!isRefresh) {
				if (!((Activity) context).isFinishing()) {
					dialog.show();
					window = dialog.getWindow();
					// Called after show() so the dialog's window exists when its content is
					// replaced with the progress layout.
					window.setContentView(R.layout.progress);
				}
			}
		}

		@Override
		protected LzListGson doInBackground(String... params) {
			try {
				Log.i(tag, "doInBackground");
				StringBuffer url = new StringBuffer();
				String category = params[0];
				url.append(domain);
				// For example, category Document, empty parent and page 1 give domain plus
				// /mobile/index.ashx?action=GetListData&Category=Document&Parent=&Page=1&Limit=10.
				url.append("/mobile/index.ashx?action=GetListData&Category="
						+ category);
				url.append("&Parent=" + params[1]).append(
						"&Page=" + params[2] + "&Limit=" + limit);
				Log.i(tag, "url:" + url.toString());
				String result = HttpUtils.doGet(url.toString(), context);
				Log.i(tag, "result:" + result);
				// Any exception from the request or the parse ends in the catch and returns null,
				// which onPostExecute treats as a failed load.
				lzgson = JsonUtils
						.parseUserFromJson(result, LzListGson.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return lzgson;
		}

		@Override
		protected void onPostExecute(LzListGson result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// pagesize stays 0 on failure or when Data is null, so those cases also show the done
			// toast.
			int pagesize = 0;
			if (result != null) {
				if (result.getData() != null) {
					pagesize = result.getData().size();
					adapter.setData(result.getData(), state);
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
				// Takes back the pull-up increment so the next pull-up asks for the same page
				// again; a failed Page=3 leaves pageid at 2.
				if (state == PULL_UP) {
					pageid--;
				}
			}
			Log.i(tag, "pagesize:" + pagesize);
			// A short page marks the end of data; 7 rows against a limit of 10 shows the done
			// toast.
			if (pagesize < limit) {
				Toast.makeText(context, "数据加载完成", Toast.LENGTH_SHORT).show();
			}

			// Ends the refresh indicator after success and failure alike.
			mPullRefreshListView.onRefreshComplete();
		}

	}

	/**
	 * State values shared by the refresh listeners, ListAsync and setData: NORMAL for the first
	 * load, PULL_DOWN for a reload and PULL_UP for the next page.
	 */
	public static final int NORMAL = 0;
	public static final int PULL_DOWN = 1;
	public static final int PULL_UP = 2;

}
