/*
 * Lists the attachments of one work item and lets the user view each one online, download it, or
 * open a finished download. onCreate reads the item, parent and category ids from the intent and
 * the server address and credentials from preferences, then runs AttachAsyncTask to fetch the
 * attachment list into AttachAdapter. Each download runs in an AuthTask, which is keyed in the
 * application's shared downloader map by the encoded file URL. While a download runs, the task
 * makes the list redraw every two seconds so each row's progress bar reads its downloader's
 * progress. Finished files are stored under a per-item folder on external storage.
 */
package com.syrevio.luzhoulj.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.beans.AttachBean;
import com.syrevio.luzhoulj.beans.AttachMent;
import com.syrevio.luzhoulj.newui.ImageCapture;
import com.syrevio.luzhoulj.newui.beans.Downloader;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.CallOtherOpeanFile;
import com.syrevio.luzhoulj.utils.FileUtils;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.JsonUtils;
import com.syrevio.luzhoulj.utils.NetUtils;
import com.syrevio.luzhoulj.utils.ToolUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;

public class AttachFragment2 extends ListActivity{
	private ExampleApplication ea;
	private Context context;
	public AlertDialog dialog;
	public String id;
	public String f_id;
	public String category;
	public String domain;
	public String user;
	public String pwd;
	public String download_localpath;
	private AttachAdapter attachAdapter;
	public AsyncImageLoader asyncImageLoader;
	private long downloadId=0;
	/**
	 * Created with the activity, on the main thread, so the refresh loop that AuthTask posts here
	 * runs on the UI thread.
	 */
	private Handler handler=new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ea=(ExampleApplication)getApplication();
		context=this;
		Bundle bd=getIntent().getExtras();
		id=bd.getString("id");
		f_id=bd.getString("up_id");
		category=bd.getString("category");
		// For example, category "c", up_id "f" and id "7" give <external
		// storage>/ActPoint.Data/c/f/7/Attachments/.
		download_localpath= Environment.getExternalStorageDirectory()+"/ActPoint.Data/"+category+"/"+f_id+"/"+id+"/Attachments/";
		domain=getSharedPreferences("SYREVIO_USER_PREFERENCES", Context.MODE_PRIVATE).getString("SYREVIO_SERVER_ADDRESS", "");
		user=getSharedPreferences("SYREVIO_USER_PREFERENCES", Context.MODE_PRIVATE).getString("SYREVIO_USERNAME", "");
		// The username and password are only passed on to the download call in AuthTask.
		pwd=getSharedPreferences("SYREVIO_USER_PREFERENCES", Context.MODE_PRIVATE).getString("SYREVIO_PASSWORD", "");
	
		dialog = new AlertDialog.Builder(AttachFragment2.this).create();
		asyncImageLoader=AsyncImageLoader.getInstance();
		attachAdapter=new AttachAdapter();
		setListAdapter(attachAdapter);
		
		new AttachAsyncTask().execute();
	}
	
	

	class AttachAdapter extends BaseAdapter{

		String fileName;
		@SuppressWarnings("unused")
		LinkedList<AttachMent> dt=new LinkedList<AttachMent>();
		AttachBean data;
		public AttachAdapter() {
			mInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		LayoutInflater mInflater;
		@Override
		public int getCount() {
			// Reports no rows until AttachAsyncTask has set the data.
			return data==null?0:data.getData().size();
		}

		@Override
		public Object getItem(int position) {
			return data.getData().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setData(AttachBean result){
			this.data=result;
		}
		
		public AttachBean getData(){			
			return data;
		}
		
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder item;
			if(convertView==null){
				item=new ViewHolder();
				convertView=mInflater.inflate(R.layout.attach_list_item, parent,false);
				item.icon=(ImageView) convertView.findViewById(R.id.attach_icon);
				item.seeonline=(Button)convertView.findViewById(R.id.attach_seeonline);
				item.download=(Button)convertView.findViewById(R.id.attach_download);
				item.title=(TextView)convertView.findViewById(R.id.attach_title);
				item.size=(TextView)convertView.findViewById(R.id.attach_size);
				item.time=(TextView)convertView.findViewById(R.id.attach_time);
				item.progressbar=(ProgressBar)convertView.findViewById(R.id.attach_progress);
				convertView.setTag(item);
			}else{
				item=(ViewHolder)convertView.getTag();
			}
			
			// The bar's maximum is the attachment's content length, so progress is measured in the
			// same units as the downloader's progress.
			item.progressbar.setMax(data.getData().get(position).getContentLength());
			
			String url = null;
			try {
				// Only the file name after the last slash is URL-encoded; the directory part is
				// kept as it is.
				url = data.getData().get(position).getMobileReadUrl().substring(0, data.getData().get(position).getMobileReadUrl().lastIndexOf("/")+1)+ URLEncoder.encode(data.getData().get(position).getMobileReadUrl().substring(data.getData().get(position).getMobileReadUrl().lastIndexOf("/")+1),"utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// URLEncoder turns spaces into "+", so "my report.pdf" becomes "my+report.pdf" and
			// then "my%20report.pdf". A literal plus in the name is already "%2B" by this point.
			if(url.contains("+"))
			url=url.replaceAll("\\+", "%20");
			// This key is built the same way as url_download below, so the lookup finds the
			// downloader registered when the download was started.
			item.progressbar.setProgress(ea.getDownloaders().get(url)==null?0:(int)ea.getDownloaders().get(url).getProgress());
			item.seeonline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The online viewer gets the raw URL, not the encoded one.
					startActivity(new Intent(context,OnLineWatch.class).putExtra("online_url", data.getData().get(position).getMobileReadUrl()).putExtra("title", data.getData().get(position).getTitle()));
				}
			});
			asyncImageLoader.loadPortrait(data.getData().get(position).getIconUrl(), item.icon);
			// Makes sure the attachment folder exists before the file state is checked and before
			// a download writes into it.
			File folder=new File(download_localpath);
			
			if(!folder.exists()||!folder.isDirectory()){
				folder.mkdirs();
			}
			// Three row states: a finished file gets an open button, a download in progress gets a
			// disabled button with a visible bar, and anything else gets a download button.
			String state=FileUtils.isFileExit(localFileOf(data.getData().get(position).getTitle()));
			if(state.equals("finished")){
				
				item.progressbar.setVisibility(View.GONE);
				
				item.download.setText("打开");
				item.download.setBackgroundResource(R.drawable.attach_clickable);
				item.download.setClickable(true);
				item.download.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {										
						try {		
							// The extension keeps its dot, e.g. ".pdf". A title with no dot throws
							// here, and the catch below says the file can't be opened.
							String extension = data.getData().get(position).getTitle().substring(data.getData().get(position).getTitle().lastIndexOf("."));
							if(ToolUtils.isOfficeAllowRead(extension)){
								CallOtherOpeanFile.openFile(context, new File(localFileOf(data.getData().get(position).getTitle())));
							}else if(ToolUtils.isOtherAllowRead (extension)){
								startActivity(new Intent(context,ImageCapture.class).putExtra("path", localFileOf(data.getData().get(position).getTitle())).putExtra("title", data.getData().get(position).getTitle()));
							}else{
								Toast.makeText(context, "不支持打开该格式", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();	
							Toast.makeText(context, "不支持打开该格式", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else if(state.equals("downloading")){
				Log.i(tag, "downloading");
				item.progressbar.setVisibility(View.VISIBLE);
				
				item.download.setText("下载中");
				item.download.setBackgroundResource(R.drawable.attach_clicked);
				item.download.setClickable(false);
				item.progressbar.setVisibility(View.VISIBLE);
			}else{
				
				item.progressbar.setVisibility(View.GONE);				
				item.download.setText("下载");
				item.download.setBackgroundResource(R.drawable.attach_clickable);
				item.download.setClickable(true);
				item.download.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {												
						try {
							if(!NetUtils.isNetworkAvailable(context)){
								Toast.makeText(context, "网络未连接", Toast.LENGTH_SHORT).show();
								return;
							}
							else if(!hasSdcard()){
								Toast.makeText(context, "sd卡未挂载", Toast.LENGTH_SHORT).show();
								return;
							}
							else{
								Toast.makeText(context, "开始下载", Toast.LENGTH_SHORT).show();
								// Disabled at once so repeated taps can't start a second download
								// of the same file before the list redraws.
								item.download.setClickable(false);
								Downloader downloader=new Downloader();
								downloader.setFilesize(data.getData().get(position).getContentLength());
								item.progressbar.setVisibility(View.VISIBLE);
								String url_download=data.getData().get(position).getMobileReadUrl().substring(0, data.getData().get(position).getMobileReadUrl().lastIndexOf("/")+1)+ URLEncoder.encode(data.getData().get(position).getMobileReadUrl().substring(data.getData().get(position).getMobileReadUrl().lastIndexOf("/")+1),"utf-8");
								if(url_download.contains("+"))
								url_download=url_download.replaceAll("\\+", "%20");
								// Registered before the task starts, so redraws during the
								// download can already read its progress.
								ea.getDownloaders().put(url_download, downloader);
								Log.i(tag, "url_download:"+url_download);
								// From Honeycomb on, plain execute() runs tasks one after another,
								// so the thread pool lets several downloads run side by side.
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
								new AuthTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url_download,localFileOf(data.getData().get(position).getTitle()));
								else
							   new AuthTask().execute(url_download,localFileOf(data.getData().get(position).getTitle()));
								
							}												
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}	
			item.title.setText(data.getData().get(position).getTitle());
			item.size.setText(data.getData().get(position).getFileSize());
			item.time.setText("上传于 "+data.getData().get(position).getCreated());
			
			return convertView;
		}
		
		/**
		 * True only when external storage is mounted for reading and writing.
		 */
		public boolean hasSdcard(){
			String state = Environment.getExternalStorageState();
			if(state.equals(Environment.MEDIA_MOUNTED)){
				return true;
			}else{
				return false;
			}
		}
		
		class ViewHolder{
			ImageView icon;
			TextView title;
			TextView size;
			TextView time;
			Button seeonline;
			Button download;
			ProgressBar progressbar;
		}
	}

	
	class AttachAsyncTask extends AsyncTask<Void, Void, AttachBean>{
		
		AttachBean atgson;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
			Window window=dialog.getWindow();
			window.setContentView(R.layout.progress);
			TextView tx=(TextView)window.findViewById(R.id.progress_text);
			tx.setText("正在加载...");
		}
		
		@Override
		protected AttachBean doInBackground(Void... params) {
			try {
				StringBuffer url=new StringBuffer();
				url.append(domain);
				url.append("/mobile/index.ashx?action=GetWorkItemAttachments&Id="+id);

				Log.i(tag, "url:"+url.toString());
				String result=HttpUtils.doGet(url.toString(), context);
				Log.i(tag, "result:"+result);
				atgson=JsonUtils.parseUserFromJson(result, AttachBean.class);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return atgson;
		}
		
		@Override
		protected void onPostExecute(AttachBean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if(result!=null){
				attachAdapter.setData(result);
				attachAdapter.notifyDataSetChanged();
			}else { 
				Toast.makeText(context, "数据获取失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class AuthTask extends AsyncTask<String, Void, String> implements Runnable{

		File temp;
		String url;
		String filepath;
		@Override
		protected String doInBackground(String... params) {	
			url=params[0];
			filepath=params[1];
			temp=new File(filepath+".temp");
			try {
				if(!temp.exists())
					temp.createNewFile();
				// Starts the two-second refresh loop; it keeps running until onPostExecute removes
				// it.
				handler.post(this);
				return HttpUtils._get2(params[0],params[1],ea,user,pwd);
			} catch (Exception e) {
				e.printStackTrace();
				return "failed";
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Stops the refresh loop and drops the downloader, so later redraws show this row with
			// zero progress unless the file is found as finished.
			handler.removeCallbacks(this);
			ea.getDownloaders().remove(url);
			// Only the string "ok" counts as success. Anything else, including the "failed"
			// returned on an exception, deletes the temp file.
			if("ok".equals(result)){
				Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
				if(temp.exists())
				temp.delete();
			}
			attachAdapter.notifyDataSetChanged();
		}

		@Override
		public void run() {
			attachAdapter.notifyDataSetChanged();
			handler.postDelayed(this, 2000);
			
		}
	}
	
	
	
	
	/**
	 * getName() keeps only the last path component of the title, so a title like "a/b.pdf" is
	 * stored as b.pdf inside the attachment folder.
	 */
	private String localFileOf(String title){
		return download_localpath+File.separator+new File(title).getName();
	}
	
	/**
	 * Matches the extension exactly, dot included and case-sensitive, so ".PDF" returns false.
	 */
	public boolean isAllowRead(String type){
		boolean isOk=false;
		
		String[] s={".docx",".pptx",".xlsx",".png",".jpg",".gif",".bmp",".jpeg",".xml",".html",".htm",".pdf"};

		for(String a:s){
			if(a.equals(type)){
				isOk=true;
				break;
			}
		}
		return isOk;
	}
	

	
	public static String tag="AttachFragment";
}
