/*
 * Shows a login screen as two swipeable pages, the credential form and a server-address form, and
 * signs the user in. onCreate builds both pages, reads the device MAC and the saved preferences,
 * and prefills the fields when a logout has been flagged. The login button checks connectivity and
 * non-empty input. LoginAsync then posts the credentials to the entered host, parses the JSON
 * reply, saves the credentials on success and opens LuZhouActivity. The shared
 * ConfigInfo.IS_LOGOUT flag is cleared on a successful login and set again when this activity is
 * destroyed.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.utils.ConfigInfo;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActPointActivity extends Activity implements View.OnClickListener{

	private String TAG="ActPointActivity";
	private ViewPager awesomePager;
	private Context cxt;
	private AwesomePagerAdapter awesomeAdapter;
	/**
	 * Pages shown by the pager in order: index 0 is the login form and index 1 the host form.
	 */
	private List<View> mListViews;
	private LayoutInflater mInflater; 
	private View loginFace;
	private Button login;
	private Button login_cancel;
	private EditText edit_username;
	private EditText edit_password;
	private EditText edit_host;
	private LinearLayout  host; 
	private String username;
	private String password;
	private String hostname;
	private SharedPreferences sharedpreference;
	private SharedPreferences.Editor editor;
	private String imei;
	private String mac;
	private AlertDialog dialog;
	private Window window;
	private ProgressBar bar;
	private LinearLayout linear;
	private int width;
	private int height;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		cxt=this;
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width=dm.widthPixels;
		height=dm.heightPixels;
		Log.i(TAG, "width:"+width+";height:"+height);
		awesomeAdapter=new AwesomePagerAdapter();
		awesomePager=(ViewPager)findViewById(R.id.awesomepager);
		awesomePager.setAdapter(awesomeAdapter);
		sharedpreference=getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE);
		username=sharedpreference.getString("SYREVIO_USERNAME", "");
		password=sharedpreference.getString("SYREVIO_PASSWORD", "");
		hostname=sharedpreference.getString("SYREVIO_SERVER_ADDRESS", "");
		editor=sharedpreference.edit();
		WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Read once here; every login request sends it as MacId.
		mac=wifi.getConnectionInfo().getMacAddress();
		TelephonyManager tm= (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		imei=tm.getDeviceId();
		mListViews = new ArrayList<View>();  
		mInflater = getLayoutInflater(); 
		loginFace=mInflater.inflate(R.layout.login, null);
		linear=(LinearLayout) mInflater.inflate(R.layout.progress, null);
		bar=(ProgressBar) linear.findViewById(R.id.login_progressbar);
		login=(Button) loginFace.findViewById(R.id.login);
		login_cancel=(Button) loginFace.findViewById(R.id.login_cancel);
		// Add order fixes the page indices; the cancel button relies on the host form being at 1.
		mListViews.add(loginFace);
		login.setOnClickListener(this);
		login_cancel.setOnClickListener(this);
		host=(LinearLayout)mInflater.inflate(R.layout.ipadr, null);
		mListViews.add(host);
		dialog = new AlertDialog.Builder(cxt).create();
		edit_username=(EditText) loginFace.findViewById(R.id.edit_username);
		edit_password=(EditText) loginFace.findViewById(R.id.edit_password);
		edit_host=(EditText) host.findViewById(R.id.edit_host);
		// Fields are prefilled only when all three stored values are non-empty and IS_LOGOUT is
		// set, which onDestroy does.
		if(!"".equals(username)
				&&!"".equals(password)
				&&username!=null
				&&password!=null
				&&!"".equals(hostname)
				&&hostname!=null
				&&ConfigInfo.IS_LOGOUT){
			edit_username.setText(username);
			edit_password.setText(password);
			edit_host.setText(hostname);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Enter and D-pad center are consumed here without reaching super, so focused views never
		// receive them; other keys follow the default dispatch.
		boolean handled=true;
		switch(event.getKeyCode()){
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		    //用户点击了选择
		    break;
		 default:
				handled=super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.login:
			if(NetUtils.isNetworkAvailable(cxt)){
				try {
					userLogin();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(cxt, "网络未连接", Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.login_cancel:
			// Cancel does not close anything; it scrolls to the server-address page.
			awesomePager.setCurrentItem(1, true);
			break;
		}
	}
	
	
	
	private void userLogin() throws Exception{
		String username=edit_username.getText().toString().trim();
		String password=edit_password.getText().toString().trim();
		String hostname=edit_host.getText().toString().trim();
		// All three trimmed fields must be non-empty, so whitespace-only input counts as empty.
		if(!"".equals(username)
				&&!"".equals(password)
				&&username!=null
				&&password!=null
				&&!"".equals(hostname)
				&&hostname!=null){
			// Argument order matters: doInBackground reads params[0] as the user, params[1] as the
			// password and params[2] as the host.
			new LoginAsync().execute(username,password,hostname);
		}else{
			Toast.makeText(this, "用户名或密码或网址不能为空！", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private class AwesomePagerAdapter extends PagerAdapter {  
        @Override  
        public int getCount() {  
            return mListViews.size();  
        }  
        @Override  
        public Object instantiateItem(View collection, int position){  
            ((ViewPager) collection).addView(mListViews.get(position), 0);  
            return mListViews.get(position);  
        }  
  
        @Override  
        public void destroyItem(View collection, int position, Object view){  
            ((ViewPager) collection).removeView(mListViews.get(position));  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object){  
            // The identity check works because instantiateItem returns the page view itself as its
            // key.
            return view == (object);  
        }  
  
        @Override  
        public Parcelable saveState(){  
            return null;  
        }  
  
        @Override  
        public void startUpdate(View container) {
        	
  
        }
        @Override  
        public void finishUpdate(View container) { }

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}  

    } 
	
	private class LoginAsync extends AsyncTask<String, Void, Boolean>{
		String message;
		@Override
		protected void onPreExecute() {
			// Skips the progress dialog when the activity is already finishing.
			if(!((Activity) cxt).isFinishing()){
				dialog.show();
				window = dialog.getWindow();
			       //设置对话框布局
			    window.setContentView(R.layout.progress);
			    TextView textView = (TextView) window.findViewById(R.id.progress_text);
			    textView.setText("登录验证中...");
				super.onPreExecute();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isSucess=false;
			boolean backdata;
			try {
				StringBuffer url=new StringBuffer();
				url.append(params[2]);
				url.append("/mobile/index.ashx?action=Login");
				// the login goes in the POST body, not in the URL
				Map<String, String> form=new HashMap<String, String>();
				form.put("UserName", params[0]);
				form.put("Password", params[1]);
				form.put("MacId", mac);
				Log.i(TAG, "url:"+params[2]+"/mobile/index.ashx?action=Login");
				String result = HttpUtils.doPost(url.toString(),form,cxt);
				Log.i(TAG, result);
				// Routed through the outer catch, so a failed request shows the timeout toast
				// instead of a parse error.
				if("-1".equals(result)){
					// doPost answers "-1" when the request fails
					throw new IOException("login request failed");
				}
				JSONObject obj=null;
				try {
					obj=new JSONObject(result);
				} catch (Exception e) {
					e.printStackTrace();
					// A non-JSON reply leaves obj null, so the task returns false and shows this
					// text.
					message="登录失败";
				}
				if(obj!=null){
					// A missing or non-boolean Success, Data or Message throws JSONException,
					// which lands in the outer catch and the timeout toast.
					isSucess=obj.getBoolean("Success");
					backdata=obj.getBoolean("Data");
					message=obj.getString("Message");
					// Both flags must be true; for {'Success':true,'Data':false,'Message':'m'} the
					// result is false and only m is shown.
					if(isSucess&&backdata){
						// kept only once the server has taken them
						editor.putString("SYREVIO_USERNAME", params[0]);
						editor.putString("SYREVIO_PASSWORD", params[1]);
						editor.putString("SYREVIO_SERVER_ADDRESS", params[2]);
						editor.commit();
						return true;
					}else{
						return false;
					}
				}else{
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// doInBackground runs off the UI thread, so the toast is raised through handler,
				// which was created on the main thread.
				handler.sendEmptyMessage(1);
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			if (result) {
				ConfigInfo.IS_LOGOUT=false;
				// Posting defers the toast, navigation and finish to a later main-loop pass after
				// onPostExecute returns.
				new Handler().post(new Runnable(){
					@Override
		    	 	public void run(){
						Toast.makeText(cxt, message+"",Toast.LENGTH_SHORT).show();
						startActivity(new Intent(cxt,LuZhouActivity.class));
						overridePendingTransition(R.anim.anim_fromleft_toup6, R.anim.anim_down_toright6);
						ActPointActivity.this.finish();
						
					}
			    });
			} else {
				// 登录失败
				Log.i(TAG,"msg:"+message);
				// message stays null only when the outer catch ran, and in that case the handler's
				// toast already reports the failure.
				if (message!=null) {
					Toast.makeText(cxt, message+"", Toast.LENGTH_SHORT).show();
				}
			}
			
			super.onPostExecute(result);
		}
		
	}
	
		@Override
		public void onBackPressed() {
			// Back ends the whole process at once instead of finishing the activity, so onDestroy
			// does not run and IS_LOGOUT is not set by this path.
			android.os.Process.killProcess(android.os.Process.myPid());    //获取PID 
		}

		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Marks a logout so the next instance prefills the saved credentials.
			ConfigInfo.IS_LOGOUT=true;
		}
		
		private Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Shows the same timeout text for any message, whatever its what value.
				Toast.makeText(cxt, "登陆超时", Toast.LENGTH_SHORT).show();
			}
		};
	
	/**
	 * Reports the device as online with a GET to host params[0], sending params[1] as MacId,
	 * params[2] as Token and params[3] as OSInfo, concatenated into the query as given.
	 */
	class PushTask extends AsyncTask<String, Void, Boolean>{
		
		@Override
		protected Boolean doInBackground(String... params) {
			StringBuffer url=new StringBuffer();
			url.append(params[0]);
			url.append("/mobile/index.ashx?action=DeviceOnline&MacId="+params[1]+"&Token="+params[2]+"&OSInfo="+params[3]);
			Log.i(TAG, "url:"+url.toString());
			String result;
			try {
				result = HttpUtils.doGet(url.toString(),cxt);
				Log.i(TAG, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always returns false; the reply is only logged.
			return false;
		}
		
		
	}
}
