/*
 * Shows the approval comments of one work item as a sectioned list with a pinned section header.
 * onCreate reads the item id from the intent and the server address from shared preferences, binds
 * an empty SectionComposerAdapter, then starts ApprovalTask. The task fetches the item's comments
 * in the background while a progress dialog is shown. Back on the main thread, it hands the parsed
 * ApprovalGson to the adapter, which turns each approval into a titled section of comment rows.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.adapter.AmazingAdapter;
import com.syrevio.luzhoulj.beans.Approval;
import com.syrevio.luzhoulj.beans.ApprovalGson;
import com.syrevio.luzhoulj.beans.CommentBean;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;

import java.util.LinkedList;
import java.util.List;

public class ApprovalFragment extends Activity{
	
	private AlertDialog dialog;
	private Context context;
	private String id;
	private String domain;
	private SectionComposerAdapter adapter;
	private AmazingListView lsComposer;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.approval_section);
		context=this;
		// The launching intent must carry an extras bundle with an "id" string, which is appended
		// unencoded to the request URL.
		id=getIntent().getExtras().getString("id");
		// Falls back to the empty string when no server address has been saved, so the request URL
		// then starts with the path alone.
		domain=getSharedPreferences("SYREVIO_USER_PREFERENCES", Context.MODE_PRIVATE).getString("SYREVIO_SERVER_ADDRESS", "");
		dialog=new AlertDialog.Builder(this).create();
		lsComposer = (AmazingListView) findViewById(R.id.lsComposer);
		// configurePinnedHeader later casts this header to TextView, so the root of
		// approval_list_item has to be a TextView.
		lsComposer.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.approval_list_item, lsComposer, false));
		
		
		adapter=new SectionComposerAdapter();
		lsComposer.setAdapter(adapter);
		
		// Runs after the adapter is attached, so onPostExecute always has an adapter to fill.
		new ApprovalTask().execute();
	}
	
	class SectionComposerAdapter extends AmazingAdapter {
		/**
		 * One pair per approval, holding its title and its comments, in the order the server sent
		 * them. Row positions count through the sections in this order.
		 */
		List<Pair<String, List<CommentBean>>> all = new LinkedList<Pair<String, List<CommentBean>>>();
		
		/**
		 * Appends without clearing, so each call adds its sections after any that are already
		 * present.
		 */
		public void setDatas(ApprovalGson result){
			List<Approval> lists=result.getData();
			for(Approval a:lists){
				all.add(new Pair<String, List<CommentBean>>(a.getTitle(), a.getComments()));
			}
		}

		@Override
		public int getCount() {
			int res = 0;
			for (int i = 0; i < all.size(); i++) {
				res += all.get(i).second.size();
			}
			return res;
		}

		@Override
		public CommentBean getItem(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return all.get(i).second.get(position - c);
				}
				c += all.get(i).second.size();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
		}

		@Override
		protected void bindSectionHeader(View view, int position,
				boolean displaySectionHeader) {
			// The section title is drawn inside the row itself, and only on rows where the adapter
			// asks for a header.
			if (displaySectionHeader) {
				view.findViewById(R.id.approval_section_title).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView) view.findViewById(R.id.approval_section_title);
				lSectionTitle.setText(getSections()[getSectionForPosition(position)]);
			} else {
				view.findViewById(R.id.approval_section_title).setVisibility(View.GONE);
			}
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			// Reuses the row's cached holder when a recycled view is passed in, so the
			// findViewById lookups run only once per inflated row.
			View res = convertView;
			Section_Second seconds;
			if (res == null) {
				res = getLayoutInflater().inflate(R.layout.approval_list_comment, null);
				seconds=new Section_Second();
				seconds.time=(TextView) res.findViewById(R.id.approval_time);
				seconds.username=(TextView) res.findViewById(R.id.approval_name);
				seconds.state=(TextView)res.findViewById(R.id.approval_state);
				seconds.approval=(TextView)res.findViewById(R.id.approval_content);
				res.setTag(seconds);
			}else{
				seconds=(Section_Second)res.getTag();
			}
			seconds.time.setText(getItem(position).getCreated());
			seconds.username.setText(getItem(position).getUserInfo().getDisplayName());
			seconds.state.setText(getItem(position).getResult());
			seconds.approval.setText(getItem(position).getComment());
			return res;
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView) header;
			lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
		}

		@Override
		public int getPositionForSection(int section) {
			if (section < 0)
				section = 0;
			if (section >= all.size())
				section = all.size() - 1;
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (section == i) { 
					return c;
				}
				c += all.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for (int i = 0; i < all.size(); i++) {
				if (position >= c && position < c + all.get(i).second.size()) {
					return i;
				}
				c += all.get(i).second.size();
			}
			return -1;
		}

		@Override
		public String[] getSections() {
			String[] res = new String[all.size()];
			for (int i = 0; i < all.size(); i++) {
				res[i] = all.get(i).first;
			}
			return res;
		}
		
		class Section_Second{
			TextView time;
			TextView username;
			TextView state;
			TextView approval;
		}
	}
	
	class ApprovalTask extends AsyncTask<Void, Void, ApprovalGson>{
		
		ApprovalGson agson;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
			Window window=dialog.getWindow();
			window.setContentView(R.layout.progress);
			TextView tx=(TextView)window.findViewById(R.id.progress_text);
			tx.setText("正在加载");
		}
		
		@Override
		protected ApprovalGson doInBackground(Void... params) {
			try {
				StringBuffer url=new StringBuffer();
				url.append(domain);
				url.append("/mobile/index.ashx?action=GetWorkItemComments&Id="+id);

				Log.i(tag, "url:"+url.toString());
				String result=HttpUtils.doGet(url.toString(), context);
				Log.i(tag, "result:"+result);
				agson=JsonUtils.parseUserFromJson(result, ApprovalGson.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return agson;
		}
		
		@Override
		protected void onPostExecute(ApprovalGson result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if(result!=null){
				adapter.setDatas(result);
				adapter.notifyDataSetChanged();
			}else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private String tag="ApprovalFragment";
}
