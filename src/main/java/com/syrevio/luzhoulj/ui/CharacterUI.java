/*
 * Lets the user pick one user for each role of an approval step, then submits the work item to the
 * server. Intent extras supply the item id, the result, the new state, the comment and a
 * serialized OrignatorGson whose roles feed SectionComposerAdapter as one list section per role.
 * Tapping a row makes it the only checked user in its section. The save button gathers the checked
 * users into map and warns if a role has none; otherwise it shows a confirm dialog. Confirming
 * turns map into an Approvers XML string and runs DealWithAsyTask, which posts the form, reports
 * the reply and on success finishes with result code 2.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.adapter.AmazingAdapter;
import com.syrevio.luzhoulj.beans.OrignatorGson;
import com.syrevio.luzhoulj.beans.Orignators;
import com.syrevio.luzhoulj.beans.Role;
import com.syrevio.luzhoulj.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CharacterUI extends Activity implements AdapterView.OnItemClickListener {
	
	private static final String tag = "CharacterUI";
	
	private ImageView lz_back;
	
	private AmazingListView lsComposer;
	
	private SectionComposerAdapter roleadapter;
	
	private AlertDialog dialog;
	
	private Window window;
	
	private Context context;
	
	private Button role_save;
	
	private AlertDialog dialog_deal,dialog_choosed;
	
	private Button alert_cancel,alert_ok;
	
	private View alert_dialog;
	
	private TextView alert_prompt,alert_result,alert_users;
	
	private String url,domain,id;
	
	private OrignatorGson ogson;
	
	private ArrayList<Orignators> os;
	
	/**
	 * Maps each role to its chosen user. The save button fills it and the confirm button reads it.
	 * It is never cleared, so a role keeps its last pick across taps until a newer pick replaces
	 * it.
	 */
	private HashMap<Role,Orignators> map = new HashMap<Role,Orignators>();

	private String chooseresult;

	private String newState;

	private String comment;

	private String nextUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.character);
		context = CharacterUI.this;
		
		// Inflated once and reused: the save button puts this same view into dialog_deal each time
		// the dialog is shown.
		alert_dialog = LayoutInflater.from(CharacterUI.this).inflate(R.layout.alert_dialog,null);
		dialog_deal = new AlertDialog.Builder(CharacterUI.this).create();
		dialog_choosed = new AlertDialog.Builder(CharacterUI.this)
		.setTitle("提示")
		.setMessage("你还有角色没有选择")
		.setPositiveButton("确定", null)
		.create();
		alert_cancel = (Button) alert_dialog.findViewById(R.id.alert_cancel);
		alert_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog_deal.dismiss();
				
			}
		});
		
		alert_ok = (Button) alert_dialog.findViewById(R.id.alert_ok);
		alert_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The XML follows HashMap iteration order, not list order. A role named A with
				// user u gives
				// <Approvers><Approver><Name>A</Name>…<User><LoginName>u…</User></Approver></Approvers>.
				StringBuffer buf = new StringBuffer();
				buf.append("<Approvers>");
				for (Map.Entry<Role, Orignators> entry : map.entrySet()) {
					Role key = entry.getKey();
					Orignators o = entry.getValue();
					buf.append("<Approver>");
					buf.append("<Name>"+escapeXml(key.getName())+"</Name>");
					buf.append("<Type>"+escapeXml(key.getType())+"</Type>");
					buf.append("<Guid>"+escapeXml(key.getGuid())+"</Guid>");
					buf.append("<User><LoginName>"+escapeXml(o.getLoginName())+"</LoginName><DisplayName>"+escapeXml(o.getDisplayName())+"</DisplayName></User>");
					buf.append("</Approver>");
				}
				buf.append("</Approvers>");
				Log.i(tag, buf.toString());
				dialog_deal.dismiss();
				// The argument order must match the params indices read in doInBackground: 0 url,
				// 1 Id, 2 NewState, 3 Result, 4 NextUsers (the XML), 5 Comment. Because of id+"",
				// a null id is sent as "null".
				new DealWithAsyTask().execute(url,id+"",newState,chooseresult, buf.toString(),comment);
				
			}
		});
		alert_prompt = (TextView) alert_dialog.findViewById(R.id.alert_affirm_title);
		alert_result = (TextView) alert_dialog.findViewById(R.id.alert_result);
		alert_users = (TextView) alert_dialog.findViewById(R.id.alert_users);
		
		
		id = getIntent().getStringExtra("id");
		chooseresult = getIntent().getStringExtra("chooseresult");
		newState = getIntent().getStringExtra("newState");
		comment = getIntent().getStringExtra("comment");
		// With no stored server address the default "" leaves url as just
		// "/mobile/index.ashx?action=DoWorkItem".
		SharedPreferences sharedpreference = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
		domain = sharedpreference.getString("SYREVIO_SERVER_ADDRESS", "");
		url = domain+"/mobile/index.ashx?action=DoWorkItem";
		os = new ArrayList<Orignators>();
		dialog = new AlertDialog.Builder(CharacterUI.this).create();
		role_save = (Button) findViewById(R.id.role_saved);
		//find by id
		lsComposer = (AmazingListView)findViewById(R.id.rolesSection);
		
		//adapter
				roleadapter = new SectionComposerAdapter();
				// If the "ogson" extra is missing, getSerializable returns null and setDatas
				// throws when it calls getData on it.
				ogson = (OrignatorGson) getIntent().getExtras().getSerializable("ogson");
				roleadapter.setDatas(ogson);
				lsComposer.setAdapter(roleadapter);
		
		lsComposer.setOnItemClickListener(this);
		
		role_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				List<Pair<Role, List<Orignators>>> lists = roleadapter.getAll();
				os.clear();
				for (Pair<Role, List<Orignators>> pair : lists) {
					List<Orignators> list = pair.second;
					for (Orignators org : list) {
						// os holds this tap's picks only, so a pick changed since an earlier tap
						// is not counted twice. A later pick for the same role replaces the
						// earlier one in map.
						if (org.isChecked() && (!os.contains(org))) {
							os.add(org);
							map.put(pair.first, org);
						}
					}
				}
				
				// Each role is expected to give one pick. For example, 3 roles with only 2 checked
				// users shows the warning instead of the confirm dialog.
				if (os.size()<lists.size()) {
					dialog_choosed.show();
				}else {
					alert_result.setVisibility(View.VISIBLE);
					alert_prompt.setText("你确定提交事项吗?");
					alert_result.setText("审批结果:"+chooseresult);
					dialog_deal.show();
					// The content view is set after show(), because an AlertDialog builds its own
					// layout while showing and would replace a view set earlier.
					dialog_deal.getWindow().setContentView(alert_dialog);
				}
				
			}
		});
		
		lz_back = (ImageView)findViewById(R.id.lz_back);
		lz_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CharacterUI.this.finish();
				
			}
		});
		
	}

	// Escapes a value placed as text inside the approvers XML
	private static String escapeXml(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Keeps one choice per section. The tapped row's section comes from its flat position. If a
	 * role's users sit at positions 2 to 4 and the user taps 3, rows 2 and 4 are unchecked and 3
	 * is checked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SectionComposerAdapter adapter=(SectionComposerAdapter)parent.getAdapter();
		List<Pair<Role, List<Orignators>>> all = adapter.getAll();
		
		Pair<Role, List<Orignators>> pair = all.get(adapter.getSectionForPosition(position));
		List<Orignators> lists = pair.second;
		for (Orignators orignators : lists) {
			orignators.setChecked(false);
		}
		adapter.getItem(position).setChecked(true);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Flattens the (role, users) pairs into one row list. Position p belongs to the section i
	 * whose running start c satisfies c ≤ p < c + size, and it is user p − c there. With section
	 * sizes [2, 3], positions 0–1 are section 0 and 2–4 are section 1, so position 3 is user 1 of
	 * section 1.
	 */
	class SectionComposerAdapter extends AmazingAdapter{

		
		List<Pair<Role, List<Orignators>>> all = new LinkedList<Pair<Role, List<Orignators>>>();
		
		
		public List<Pair<Role, List<Orignators>>> getAll() {
			return all;
		}

		public void setAll(List<Pair<Role, List<Orignators>>> all) {
			this.all = all;
		}

		/**
		 * Appends to all without clearing it, so a second call would add every role again.
		 */
		public void setDatas(OrignatorGson result) {
			List<Role> lists = result.getData();
			for (Role role : lists) {
				all.add(new Pair<Role, List<Orignators>>(role, role.getUsers()));
			}
		}
		
		@Override
		public int getCount() {
			// The row count is the total number of users over all roles; roles with no users add
			// no rows.
			int res = 0;
			for(int i=0;i<all.size();i++)
			{
				res += all.get(i).second.size();
			}
			return res;
		}

		
		@Override
		public Orignators getItem(int position) {
			int c = 0;
			for(int i=0;i<all.size();i++){
				if( position >= c && position < c + all.get(i).second.size()){
					return  all.get(i).second.get(position-c);
				}
				c += all.get(i).second.size();
			}
			// Returned when position is past the last user; callers here call methods on the
			// result directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		protected void onNextPageRequested(int page) {
			
		}

		/**
		 * The header shows only on a section's first row. Its icon reflects that row's isVisual
		 * flag. A tap flips isVisual on each user in the section, and getAmazingView then hides or
		 * shows their content rows. Because each flag is flipped on its own, a section with mixed
		 * flags stays mixed.
		 */
		@Override
		protected void bindSectionHeader(View view, final int position,boolean displaySectionHeader) {
			Log.i(tag, "bindSectionHeader:"+position+"|displaySectionHeader:"+displaySectionHeader);
			if(displaySectionHeader){
				String title=this.getSections()[this.getSectionForPosition(position)].getTitle();
				view.findViewById(R.id.section_title_all).setVisibility(View.VISIBLE);
				TextView lSectionTitle = (TextView)view.findViewById(R.id.section_title);
				lSectionTitle.setText(title);
				ImageView icon = (ImageView) view.findViewById(R.id.role_section_icon);
				if (getItem(position).isVisual()) {
					icon.setBackgroundResource(R.drawable.ap_groupcollapse);
				}else {
					icon.setBackgroundResource(R.drawable.ap_groupexpand);
				}
				icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int section = getSectionForPosition(position);
						Pair<Role, List<Orignators>> pair = all.get(section);
						List<Orignators> lists = pair.second;
						for (Orignators o : lists) {
							if (o.isVisual()) {
								o.setVisual(false);
							}else {
								o.setVisual(true);
							}
						}
						notifyDataSetChanged();
						
					}
				});
			}else{
				view.findViewById(R.id.section_title_all).setVisibility(View.GONE);
			}		
		}
		
		@Override
		public View getAmazingView(int position, View convertView,
				ViewGroup parent) {
			
			// A new view is inflated on every call; convertView is not reused.
			LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.role_item_content2, null);
			RelativeLayout role_content = (RelativeLayout) view.findViewById(R.id.section_content_all);
			RadioButton radio = (RadioButton) view.findViewById(R.id.role_checked);
			if (getItem(position).isChecked()) {
				radio.setChecked(true);
			}else {
				radio.setChecked(false);
			}
			
			if (getItem(position).isVisual()) {
				role_content.setVisibility(View.VISIBLE);
			}else {
				role_content.setVisibility(View.GONE);
			}
			TextView username = (TextView) view.findViewById(R.id.role_name);
			username.setText(getItem(position).getDisplayName());
			return view;
			
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView lSectionHeader = (TextView)header.findViewById(R.id.section_title);
			lSectionHeader.setText(getSections()[getSectionForPosition(position)].getTitle());
		}

		@Override
		public int getPositionForSection(int section) {
			// Clamps section into 0 … size−1. With an empty list, section becomes −1, the loop
			// never runs and 0 is returned.
			if( section < 0 ) section = 0;
			if( section >= all.size() ) section =all.size()-1;
			int c = 0;
			for(int i=0;i<all.size();i++){
				if( section == i ){ 
					return c;
				}
				c += all.get(i).second.size();
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			int c = 0;
			for(int i=0;i<all.size();i++){
				if( position >= c && position < c + all.get(i).second.size()){
					return i;
				}
				c += all.get(i).second.size();
			}
			// Returned when position lies beyond the last section.
			return -1;
		}

		@Override
		public Role[] getSections() {
			Role[] res = new Role[all.size()];
			for(int i=0;i<all.size();i++)
			{
				res[i] = all.get(i).first;
				Log.i(tag, "res："+res[i]);
			}
			return res;
		}

	}
	
	
	/**
	 * Shows a progress dialog, posts the work-item fields through HttpUtils.doPost off the UI
	 * thread, then reads the JSON reply on the UI thread.
	 */
	class DealWithAsyTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
			window = dialog.getWindow();
			window.setContentView(R.layout.progress);
			TextView text = (TextView) window.findViewById(R.id.progress_text);
			text.setText("数据提交中");
		}

		@Override
		protected String doInBackground(String... params) {
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("Id", params[1]);
			// Sent as the fixed value "1" for every submission from this screen.
			map.put("DoAction", "1");
			map.put("NewState", params[2]);
			map.put("Result", params[3]);
			map.put("NextUsers",params[4]);
			map.put("Comment", params[5]);
			String url = params[0];
			String result = HttpUtils.doPost(url, map, context);
			Log.i(tag, "result:"+result);
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			try {
				// The reply must carry Success, Data and Message. A missing key or a reply that is
				// not such JSON, as "-1" when the request fails, throws and leaves the screen open
				// with a failure message.
				JSONObject json = new JSONObject(result);
				boolean isSuccess = json.getBoolean("Success");
				boolean isData = json.getBoolean("Data");
				String message  = json.getString("Message");
				if (isSuccess && isData) {
					Toast.makeText(context, "数据提交成功", Toast.LENGTH_SHORT).show();
					// Result code 2 tells the launching activity that the submission succeeded,
					// and finish() closes this screen.
					setResult(2);
					finish();
				}else {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "数据提交失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
