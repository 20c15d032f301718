/*
 * Shows one work item as tabbed pages and lets the user act on it through a slide-in panel whose
 * actions come from the permission string held by TextFragment. The "回退", "中止" and "撤销" actions
 * each store a state code and open a confirm dialog whose OK button posts to the DoWorkItem
 * endpoint through DealWithAsyTask. The approval views first run CharacterAsynTask to ask the
 * server for next users. If that list is empty, the same confirm dialog posts the item; otherwise
 * CharacterUI is opened with request code 1, and a result of 2 from it closes this screen with 2
 * as well. newState, chooseresult and the comment box are shared state that the click listeners
 * fill before either task reads them.
 */
package com.syrevio.luzhoulj.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.beans.OrignatorGson;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ManageActivity extends TabActivity{

	private EditText editext;
	private Bundle bd;
	private Button button;
	private String id;
	private String category;
	private String name;
	private String domain;
	/**
	 * chooseresult holds the label of the last action view clicked and newState its state code
	 * ("1", "3", "4" or "9"). Both are read later by the confirm button and by CharacterAsynTask.
	 * url is the DoWorkItem POST address, built once in onCreate.
	 */
	private String chooseresult, url, newState;
	private CharacterAsynTask task;
	private Button alert_ok, alert_cancel;
	private TextView alert_prompt;
	private TextView alert_result;
	private TextView alert_users;
	private LinearLayout layout_content;
	private Context context;
	private Resources resource;
	private View alert_dialog;
	private ImageView buttons_control;
	/**
	 * dialog is the progress dialog shared by both tasks, and window is its window, reassigned in
	 * each task's onPreExecute.
	 */
	private AlertDialog dialog;
	private Window window;
	private AlertDialog dialog_deal;
	private TextView reject, terminal,undo,approval,notapproval;
	private String permission;
	private String f_id;
	private ImageView back;
	private RelativeLayout mTextTabView;
	private RelativeLayout mAttachView;
	private RelativeLayout mSynergyView;
	private RelativeLayout mReplenishView;
	/**
	 * 流程
	 */
	private RelativeLayout mDiagramView;
	/**
	 * 审批
	 */
	private RelativeLayout mApprovalView;
	/**
	 * Slot i of tabs pairs with slot i of tabsTextV; setTabView relies on both arrays being filled
	 * in the same order.
	 */
	private RelativeLayout[] tabs = new RelativeLayout[6];
	private TextView[] tabsTextV = new TextView[6];
	private TextView tTextTabView;
	private TextView tAttachView;
	private TextView tSynergyView;
	private TextView tReplenishView;
	/**
	 * 流程
	 */
	private TextView tDiaView;
	/**
	 * 审批
	 */
	private TextView tAView;
	private TabHost mTabHost;
	private TextView title;
	private String tag = "ManageActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager);
		context = this;
		id = getIntent().getStringExtra("id");
		f_id = getIntent().getStringExtra("up_id");
		category = getIntent().getStringExtra("category");
		bd = new Bundle();
		bd.putString("id", id);
		bd.putString("up_id", f_id);
		bd.putString("category", category);
		// Every request URL in this class starts with this server base address read from shared
		// preferences.
		domain = getSharedPreferences("SYREVIO_USER_PREFERENCES",
				MODE_PRIVATE).getString("SYREVIO_SERVER_ADDRESS", "");
		url = domain + "/mobile/index.ashx?action=DoWorkItem";
		
		initView(savedInstanceState,bd);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the CharacterUI launch made in CharacterAsynTask. Result code 2 means
		// that screen submitted the item, so this screen reports 2 to its own caller and closes;
		// any other code leaves it open.
		switch (requestCode) {
		case 1:
			//手动提交，并且成功提交
			if( resultCode == 2){
				Log.i(tag, "resultCode:"+resultCode);
				setResult(2);
				finish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the dialogs, action panel, tab pages and custom tab bar, and wires every click
	 * listener. It must run after setContentView because it looks up views by id.
	 */
	public void initView(Bundle savedInstanceState, Bundle bd) {
		mTabHost = this.getTabHost();
		dialog = new AlertDialog.Builder(this).create();
		alert_dialog = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog, null);
		dialog_deal = new AlertDialog.Builder(this).create();
		alert_cancel = (Button) alert_dialog.findViewById(R.id.alert_cancel);
		alert_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_deal.dismiss();
			}
		});
		alert_ok = (Button) alert_dialog.findViewById(R.id.alert_ok);
		alert_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Argument order must match DealWithAsyTask: 0 url, 1 id, 2 newState, 3 Result, 4
				// comment. newState and chooseresult are whatever the last reject, terminal, undo or
				// empty-user path stored, so each of those paths sets both before the dialog can
				// be confirmed.
				DealWithAsyTask task = new DealWithAsyTask();
				task.execute(url, id + "", newState, chooseresult, editext
						.getEditableText().toString());
			}

		});
		alert_prompt = (TextView) alert_dialog
				.findViewById(R.id.alert_affirm_title);
		alert_result = (TextView)alert_dialog.findViewById(R.id.alert_result);
		alert_users = (TextView) alert_dialog.findViewById(R.id.alert_users);
		layout_content = (LinearLayout) findViewById(R.id.layout_content);
		buttons_control = (ImageView) findViewById(R.id.button_control);
		buttons_control.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layout_content.setVisibility(View.GONE);
			}
		});
		reject = (TextView) findViewById(R.id.reject);
		terminal = (TextView) findViewById(R.id.terminal);
		undo = (TextView) findViewById(R.id.revocation);
		approval = (TextView) findViewById(R.id.approval);
		notapproval = (TextView) findViewById(R.id.no_approval);
		editext = (EditText) findViewById(R.id.layout_content_edit);
		// Only three pages are registered, under the tags "text", "attach" and "approval"; each
		// receives the id, up_id and category extras.
		mTabHost.addTab(mTabHost.newTabSpec("text").setIndicator("正文")
				.setContent(new Intent(this, TextFragment.class).putExtras(bd)));
		mTabHost.addTab(mTabHost.newTabSpec("attach").setIndicator("流程附件")
				.setContent(new Intent(this, AttachFragment2.class).putExtras(bd)));
		mTabHost.addTab(mTabHost.newTabSpec("approval").setIndicator("审批")
				.setContent(new Intent(this, ApprovalFragment.class).putExtras(bd)));
		resource = getBaseContext().getResources();
		// The colors must be read before the setTabView calls below, since setTabView paints the
		// labels with these static values.
		color_white = resource.getColor(android.R.color.white);
		color_black = resource.getColor(android.R.color.black);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		button = (Button) findViewById(R.id.task_todo);
		name = getIntent().getStringExtra("name");
		//如果为已办事项，则隐藏处理按钮
		if ("已办事项".equals(name)) {
			button.setVisibility(View.GONE);
		} else {
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The permission list is read from TextFragment when the button is clicked, so
					// it reflects whatever that tab has stored by then. It is comma-separated; for
					// example "回退,同意" shows the reject view and the approval view labelled "同意".
					// Unknown entries are ignored, and views are only ever made visible here,
					// never hidden.
					permission = TextFragment.permission;
					if (permission != null && ! "".equals(permission)) {
						String[] strs = permission.split(",");
						int buttonsize = strs.length;
						for (int i = 0; i < buttonsize; i++) {
							if ("回退".equals(strs[i])) {
								reject.setVisibility(View.VISIBLE);
							} else if ("中止".equals(strs[i])) {
								terminal.setVisibility(View.VISIBLE);
							} else if ("撤销".equals(strs[i])) {
								undo.setVisibility(View.VISIBLE);
							} else if ("同意".equals(strs[i])) {
								approval.setVisibility(View.VISIBLE);
								approval.setText("同意");
							} else if ("不同意".equals(strs[i])) {
								notapproval.setVisibility(View.VISIBLE);
							} else if ("已阅".equals(strs[i])) {
								// "已阅" reuses the approval view with another label, so
								// chooseresult later carries "已阅" when that view is clicked.
								approval.setVisibility(View.VISIBLE);
								approval.setText("已阅");
							}
						}
						layout_content.startAnimation(AnimationUtils
								.loadAnimation(context,
										R.anim.my_translate_action));
						layout_content.setVisibility(View.VISIBLE);
					} else {
						// A null or empty permission string offers no action, and the panel is not
						// shown.
						Toast.makeText(context, "该事项不能处理", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		reject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alert_result.setVisibility(View.GONE);
				alert_prompt.setText("你确定回退吗?");
				dialog_deal.show();
				// The content view is set after show() because an AlertDialog installs its own
				// layout when first shown, which would replace a view set earlier. The other confirm
				// paths below use the same order.
				dialog_deal.getWindow().setContentView(alert_dialog);
				// The state codes are "1" here, "3" for terminal, "4" for undo and "9" for both
				// approval views. The code is later sent as NewState.
				newState = "1";
				chooseresult = ((TextView) v).getText().toString();
			}
		});
		terminal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alert_result.setVisibility(View.GONE);
				alert_prompt.setText("你确定中止吗?");
				dialog_deal.show();
				dialog_deal.getWindow().setContentView(alert_dialog);
				newState = "3";
				chooseresult = ((TextView) v).getText().toString();
			}
		});
		undo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert_result.setVisibility(View.GONE);
				alert_prompt.setText("你确定撤销吗?");
				dialog_deal.show();
				dialog_deal.getWindow().setContentView(alert_dialog);
				newState = "4";
				chooseresult = ((TextView) v).getText().toString();
			}
		});
		approval.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the confirm-only paths, agreement first asks the server for next users.
				// chooseresult keeps the plain label for display and posting, while the query
				// string gets a UTF-8 encoded copy. If id is null, id + "" sends the text "null".
				newState = "9";
				chooseresult = ((TextView) v).getText().toString();
				task = new CharacterAsynTask();
				try {
					task.execute(new String[] { id + "",
							URLEncoder.encode(chooseresult, "utf-8") });
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		notapproval.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the same path as approval, differing only in the label that ends up in
				// chooseresult.
				newState = "9";
				chooseresult = ((TextView) v).getText().toString();
				task = new CharacterAsynTask();
				try {
					task.execute(new String[] { id + "",
							URLEncoder.encode(chooseresult, "utf-8") });
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		mTextTabView = (RelativeLayout) findViewById(R.id.tab_contact);
		mAttachView = (RelativeLayout) findViewById(R.id.tab_dial);
		mSynergyView = (RelativeLayout) findViewById(R.id.tab_message);
		mReplenishView = (RelativeLayout) findViewById(R.id.tab_setting);
		mDiagramView = (RelativeLayout) findViewById(R.id.tab_diagram);
		mApprovalView = (RelativeLayout) findViewById(R.id.tab_approval);
		tabs[0] = mTextTabView;
		tabs[1] = mAttachView;
		tabs[2] = mSynergyView;
		tabs[3] = mReplenishView;
		tabs[4] = mDiagramView;
		tabs[5] = mApprovalView;
		tTextTabView = (TextView) findViewById(R.id.tab_contact_t);
		tAttachView = (TextView) findViewById(R.id.tab_dail_t);
		tSynergyView = (TextView) findViewById(R.id.tab_message_t);
		tReplenishView = (TextView) findViewById(R.id.tab_settting_t);
		tDiaView = (TextView) findViewById(R.id.tab_diagram_t);
		tAView = (TextView) findViewById(R.id.tab_approval_t);
		title = (TextView) findViewById(R.id.categoty_title);
		title.setText(getIntent().getStringExtra("title"));
		tabsTextV[0] = tTextTabView;
		tabsTextV[1] = tAttachView;
		tabsTextV[2] = tSynergyView;
		tabsTextV[3] = tReplenishView;
		tabsTextV[4] = tDiaView;
		tabsTextV[5] = tAView;
		back = (ImageView) findViewById(R.id.lz_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTabHost.setCurrentTabByTag("text");
		// Each call repaints all six views, so only the last call decides the result, and the text
		// tab ends up highlighted.
		setTabView(5);
		setTabView(4);
		setTabView(3);
		setTabView(2);
		setTabView(1);
		setTabView(0);
		mTextTabView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag("text");
				setTabView(0);
			}
		});

		mAttachView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag("attach");
				setTabView(1);
			}
		});

		mSynergyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag("synergy");
				setTabView(2);
			}
		});
		mReplenishView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag("replenish");
				setTabView(3);
			}
		});
		mDiagramView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag("diagram");
				setTabView(4);
			}
		});

		mApprovalView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mTabHost.setCurrentTabByTag("approval");
				setTabView(5);
			}
		});
	}

	/**
	 * Static, yet assigned in initView on each creation; setTabView reads them.
	 */
	static int color_white;

	static int color_black;

	/**
	 * Gives the view at index the tab_on background and white text, and resets the others to
	 * tab_down and black. An index outside 0 to 5 matches no slot, so every tab is drawn
	 * unselected.
	 */
	public void setTabView(int index) {
		for (int i = 0; i < tabs.length; i++) {
			if (index == i) {
				tabs[index].setBackgroundResource(R.drawable.tab_on);
				tabsTextV[index].setTextColor(color_white);
			} else {
				tabs[i].setBackgroundResource(R.drawable.tab_down);
				tabsTextV[i].setTextColor(color_black);
			}
		}
	}

	/**
	 * params[0] is the item id and params[1] the already encoded result label. The task returns
	 * the parsed user list, or null on any failure.
	 */
	class CharacterAsynTask extends
	AsyncTask<String, Void, OrignatorGson> {
		OrignatorGson oagson;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
			window = dialog.getWindow();
			// The progress layout is set after show() for the same reason as with the confirm
			// dialog, then its text is changed.
			window.setContentView(R.layout.progress);
			TextView title = (TextView) window.findViewById(R.id.progress_text);
			title.setText("获取部门人员中...");
		}

		@Override
		protected OrignatorGson doInBackground(
				String... params) {
			try {
				StringBuffer url = new StringBuffer();
				url.append(domain);
				url.append("/mobile/index.ashx?action=GetWorkItemNextUsers&id="
						+ params[0] + "&Result=" + params[1]);
				Log.i(tag,
						"url:" + url.toString());
				// Any exception from the request or the parsing is caught and yields null, which
				// onPostExecute reports as a failed fetch.
				String result = HttpUtils
						.doGet(url.toString(), context);
				Log.i(tag, "result:"
						+ result);
				oagson = JsonUtils
						.parseUserFromJson(result, OrignatorGson.class);
				return oagson;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(
				OrignatorGson result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				
				// An empty user list means no next handler is needed, so the item is submitted
				// here through the confirm dialog and alert_ok. Otherwise CharacterUI receives the
				// users, the label, the state code and the current comment, and request code 1
				// routes its answer to onActivityResult.
				if (result.getData().size() == 0) {
					alert_result.setVisibility(View.VISIBLE);
					alert_prompt.setText("你确定提交事项吗?");
					alert_result.setText("审批结果:"+chooseresult);
					dialog_deal.show();
					dialog_deal.getWindow().setContentView(alert_dialog);
				} else {
					Intent intent = new Intent(context, CharacterUI.class);
					Bundle bd = new Bundle();
					bd.putString("id", id);
					bd.putSerializable("ogson", result);
					bd.putString("chooseresult", chooseresult);
					bd.putString("newState", newState);
					bd.putString("comment", editext.getText().toString());
					intent.putExtras(bd);
					startActivityForResult(intent, 1);
				}
			} else {
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Takes five strings in the order set by alert_ok, posts them as a form, and returns the raw
	 * server reply.
	 */
	class DealWithAsyTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
			window = dialog.getWindow();
			window.setContentView(R.layout.progress);
			TextView title = (TextView) window.findViewById(R.id.progress_text);
			title.setText("数据提交中");
		}

		@Override
		protected String doInBackground(
				String... params) {
			// On this path DoAction is always "1" and NextUsers is always empty; the other fields
			// come straight from params.
			Map<String, String> map = new HashMap<String, String>();
			map.put("Id", params[1]);
			map.put("DoAction", "1");
			map.put("NewState", params[2]);
			map.put("Result", params[3]);
			map.put("NextUsers", "");
			map.put("Comment", params[4]);
			String url = params[0];
			String result = HttpUtils.doPost(url, map,
					context);
			Log.i(tag, "result:" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// "-1" is taken as the request failing. Any other reply must be JSON with Success,
			// Data and Message. Both flags must be true to finish; otherwise the server message is
			// shown. A reply that can't be read says the submission failed.
			if (!"-1".equals(result)) {
				try {
					JSONObject json = new JSONObject(result);
					boolean isSuccess = json.getBoolean("Success");
					boolean isData = json
							.getBoolean("Data");
					String message = json.getString("Message");
					if (isSuccess && isData) {
						Toast.makeText(context, "数据提交成功", Toast.LENGTH_LONG).show();
						// Result code 2 tells the caller the item was submitted, the same code
						// onActivityResult passes up from CharacterUI.
						setResult(2);
						finish();
					} else {
						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "数据提交失败", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, "数据提交失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
