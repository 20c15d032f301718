/*
 * Lets the user change the account password: the click handler checks the network and that neither
 * field is blank, then runs PasswordTask. The task posts both passwords as form fields to the
 * server address stored in the SYREVIO_USER_PREFERENCES file, and a modal progress dialog covers
 * the wait. When the JSON reply reports both Success and Data as true, the new password is saved
 * in the same preferences file, ActPointActivity is started, and this activity closes with result
 * code 2; any other outcome only shows a toast.
 */
package com.syrevio.luzhoulj.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.NetUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PwdResetFace extends Activity implements View.OnClickListener {
	
	private Context context;
	/**
	 * Built once in onCreate and shared with PasswordTask, which shows it in onPreExecute and
	 * dismisses it in onPostExecute.
	 */
	private AlertDialog dialog;
	private Window window;
	
	private EditText password_old;//原始密码
	private EditText password_new;//新密码
	private Button submit;//提交
	private String old_pwd;
	private String new_pwd;
	/**
	 * Writes to the same preferences file that supplies domain; it is used only after the server
	 * confirms the change.
	 */
	private SharedPreferences.Editor editor;
	
	private String tag = "PwdRestFace";

	private ImageView lz_back;//返回
	
	/**
	 * Server base read once in onCreate; if nothing is stored it is the empty string, and the
	 * request URL is then just the path.
	 */
	private String domain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password_reset);

		context = this;
		dialog = new AlertDialog.Builder(this).create();
		
		password_old = (EditText) findViewById(R.id.edit_password_old);
		password_new = (EditText) findViewById(R.id.edit_password_new);
		submit = (Button) findViewById(R.id.pwd_reset_commit);
		submit.setOnClickListener(this);
		domain = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).
				getString("SYREVIO_SERVER_ADDRESS", "");
		editor = getSharedPreferences("SYREVIO_USER_PREFERENCES", MODE_PRIVATE).edit();
		
		lz_back = (ImageView) findViewById(R.id.lz_back);
		lz_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		//修改密码
		if(id == R.id.pwd_reset_commit) {
			if(NetUtils.isNetworkAvailable(context)) {
				// Kept in fields because onPostExecute later saves new_pwd as the cached password,
				// so it must hold the value that was sent.
				old_pwd = password_old.getEditableText().toString();
				new_pwd = password_new.getEditableText().toString();
				// A value of only spaces counts as empty, but a value that passes is sent
				// untrimmed.
				if(old_pwd == null || "".equals(old_pwd.trim())) {
					Toast.makeText(context, "原始密码不能为空", Toast.LENGTH_SHORT).show();
				} else if(new_pwd == null || "".equals(new_pwd.trim())){
					Toast.makeText(context, "新密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					// Parameter order matters: doInBackground reads params[0] as the old password
					// and params[1] as the new one.
					new PasswordTask().execute(old_pwd, new_pwd);
				}
			} else {
				Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
			}
			
		} else if(id == R.id.lz_back){
			finish();
		}
		
	}
	
	class PasswordTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog has to be shown before getWindow() returns a window whose content can be
			// swapped for the progress layout.
			dialog.show();
			window = dialog.getWindow();
			window.setContentView(R.layout.progress);
			TextView text = (TextView) window.findViewById(R.id.progress_text);
			text.setText("密码修改中");
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null if doPost throws, so onPostExecute falls through to the generic failure
			// toast.
			String result = null;
			try {
				StringBuffer url = new StringBuffer();
				url.append(domain);
				url.append("/mobile/index.ashx?action=SetMyPassword");
				// the passwords go in the POST body, not in the URL
				Map<String, String> form = new HashMap<String, String>();
				form.put("OldPassword", params[0]);
				form.put("NewPassword", params[1]);
				Log.i(tag, "url:"+domain+"/mobile/index.ashx?action=SetMyPassword");
				result = HttpUtils.doPost(url.toString(), form, context);
				Log.i(tag, "result:"+result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// doPost answers "-1" when the request fails
			return "-1".equals(result) ? null : result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if(result != null) {
				try {
					// The reply must hold boolean Success and Data and a string Message; a missing
					// or mistyped key throws and lands in the catch below, which shows the generic
					// failure toast.
					JSONObject obj = new JSONObject(result);
					boolean isSuccess = obj.getBoolean("Success");//接口调用是否成功
					boolean isData = obj.getBoolean("Data");//修改是否成功
					String message = obj.getString("Message");
					// Success alone only means the call was handled; Data must also be true for
					// the change to count, and otherwise the server's Message is shown.
					if(isSuccess && isData) {
						Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
						//若成功，则将新密码写入缓存
						editor.putString("SYREVIO_PASSWORD", new_pwd);
						// commit() writes synchronously, so the saved password is on disk before
						// the next activity is started.
						editor.commit();
						startActivity(new Intent(context, ActPointActivity.class));
						// Set before finish() so the caller receives result code 2.
						setResult(2);
						finish();
					} else {
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "密码修改失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "密码修改失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
