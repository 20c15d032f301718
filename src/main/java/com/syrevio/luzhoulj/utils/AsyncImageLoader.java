/*
 * Loads images and files off the main thread on one four-thread pool, then posts view updates
 * through a Handler. loadPortrait hashes the URL with md5 to get a key into bitmapCache, shows a
 * bitmap that key's soft reference still holds, and otherwise downloads, decodes and caches the
 * image and then posts it to the ImageView. getBitmap hashes its argument the same way, so it only
 * finds what loadPortrait has cached. loadFile hands the download to HttpDownloader.download and
 * rewires the Button according to the result code.
 */
package com.syrevio.luzhoulj.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrevio.luzhoulj.R;
import com.syrevio.luzhoulj.ui.OnLineWatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片
 */
public class AsyncImageLoader {

	 /**
	  * The pool is shared by portrait and file loads, so at most four run at once and later
	  * submissions wait in its queue.
	  */
	 private ExecutorService executorService = Executors.newFixedThreadPool(4);// 固定四个线程来执行任务
	 
	 private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	 // written by the pool's threads and read on the main thread
	 private Map<String, BitmapCache.BitmapCacheRef> bitmapCache = new ConcurrentHashMap<String, BitmapCache.BitmapCacheRef>();//软引用
	 /**
	  * A no-argument Handler binds to the Looper of the constructing thread, so getInstance must
	  * first be called on the main thread for posted UI updates to land there.
	  */
	 private Handler handler = new Handler();//在主线程更新UI
	 
	 private static AsyncImageLoader asyncImageLoader;
	 
	 private Bitmap b;
	 
	  private String tag = "AsyncImageLoader";
	  
	  private ReferenceQueue<Bitmap> queue = new ReferenceQueue<Bitmap>();
	  
	  
	  /**
	 * 获取异步加载A对象
	 * @return   
	 */	
	 public static AsyncImageLoader getInstance(){
		  // Lazily creates the shared instance on the first call; later calls return that same
		  // object.
		  if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
		return asyncImageLoader;
	  }
	  
	  /**
	 * 根据图片id获取图片缓存
	 * @param id
	 * @return   
	 */	
	public Bitmap getBitmap(String id){
		// A null or empty id returns null without hashing.
		if (id != null && !"".equals(id)) {
			id = md5(id);
			Bitmap bm = null;
			
			//从缓存中取出 
			if (bitmapCache.containsKey(id)) {
				SoftReference<Bitmap> softhrRef = bitmapCache.get(id);
				if (softhrRef != null) {
					// get() returns null once the collector has cleared the bitmap, so callers get
					// null both for keys never loaded and for reclaimed ones.
					bm = softhrRef.get();
				}
			}
			return bm;
		}
		return null;				
	}
	  
	  /**
	 * 清除缓存 
	 */	
	public static void clearCache(){
		// Acts on the BitmapCache singleton; this loader's bitmapCache map is a separate object.
		BitmapCache.getInstance().clearCache();
	}
	  
	  
	  
	  /**
	 * 加载头像
	 * @param url 头像URL
	 * @param iv ImageView
	 */	
	 public void loadPortrait(final String url,final ImageView iv){
		 
		//头像URL为null	 
		 if (url == null || "".equals(url)) {
			return;
		}
		 //以URL的MD5值作为缓存键
		 String id = md5(url);
		 
		 //先从本地头像缓存中加载
		 if (bitmapCache.containsKey(id)) {
			SoftReference<Bitmap> softhrRef = bitmapCache.get(id);
			// A cleared reference falls through to a fresh download, whose put replaces this
			// entry.
			if (softhrRef != null && softhrRef.get() != null) {
				iv.setImageBitmap(softhrRef.get());
				return;
			}
		}
		// A final copy lets the anonymous Runnable capture the key.
		final String _id = id;
		
		//线程池加载图片 
		executorService.submit(
				new Runnable() {					
				// Held as a field so the inner posted Runnable can read it; it stays null if
				// opening or reading the URL throws.
				Bitmap bitmap = null;
				//加载图片
				@Override
				public void run() {
					try {
						InputStream in = new URL(url).openStream();
						try {
							// decodeStream returns null for data it cannot decode, and that null
							// is still cached and posted.
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							// finally closes the stream even when decoding throws.
							in.close();
						}
						//加入到缓存
						bitmapCache.put(_id,new BitmapCache.BitmapCacheRef(bitmap, null, _id));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Posted after the try/catch, so it runs on failure too and then sets a null
					// bitmap, clearing the view.
					handler.post(new Runnable() {
						@Override
						public void run() {
							iv.setImageBitmap(bitmap);
						}
					});
				}					
		});
		
	}
	 
	 
	 /**
	  * Code 1 turns bt into an open button that starts OnLineWatch on the local file; code -1
	  * shows a toast and makes bt start this same download again; any other code leaves bt
	  * untouched.
	  */
	 public void loadFile(final String url, final String filename,
                          final Button bt, final Context ctx, final int contentlen,
                          final Handler progressHandler, final String localpath
                         ){
		
		//使用线程池下载
		executorService.submit(
				
				new Runnable() {
					
		    	// Starts at 0 on every call, so each download, retries included, passes 0 as the
		    	// completed size.
		    	int completeSize = 0;    	   	 
				//下载档案 
				@Override
				public void run() {
					 Log.i(tag, "开始下载");
                     //下载文件
					 int code = HttpDownloader.download(url,ctx,filename,contentlen,progressHandler,completeSize,localpath);
					 
					 if (code == 1) {//下载完毕后执行匿名方法									 
							//更新Button的UI
						 	handler.post( new Runnable(){
						 			@Override
								public void run(){
								
						 			Log.i(tag, "下载完成");
						 		 
								 //修改button状态
								 bt.setText("打开");
								 bt.setTextColor(Color.parseColor("#080808"));
								 bt.setClickable(true);
								 bt.setBackgroundResource(R.drawable.ap_button_lightblue);
								 //修改按钮点击事件
								 bt.setOnClickListener(new View.OnClickListener() {
									  @Override
										public void onClick(View v) {
											// Plain concatenation, so localpath must end with a
											// separator, e.g. "/sdcard/docs/" + "a.pdf".
											String url = localpath + filename ;
											ctx.startActivity(new Intent(ctx, OnLineWatch.class).putExtra("local_url", url).putExtra("title", filename));
										}
								 });
								 
								}
						 });
						}else if(code == -1){
							//下载失败，需要恢复按钮状态
							handler.post(new Runnable(){
								@Override
								public void run() {									
									 Log.i(tag, "下载失败,重新下载");

                                    //删除下载失败的文件
									 File file = new File(localpath + filename);
									 file.deleteOnExit();//JVM退出时自动删除此文件
									 Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show();
									
									//修改button状态
									 bt.setTextColor(Color.parseColor("#080808"));
									 bt.setClickable(true);
									 bt.setBackgroundResource(R.drawable.ap_button_lightblue);
									 //修改按钮点击事件
									 bt.setOnClickListener(new View.OnClickListener() {
										  @Override
											public void onClick(View v) {
											 // Re-entering loadFile submits a new pool task with
											 // the same arguments.
											 Log.i(tag, "重新下载");
											//当前需要重新执行下载
											loadFile(url,  filename, 
	                                                  bt, ctx, contentlen,
	  			                                  progressHandler, localpath);
											
											}
									 });
									 
							}
						});
						}
				}
		});
		
		}  
	  
	  /**
	   * Hex-encodes the MD5 of str's bytes in the platform default charset, one
	   * Integer.toHexString per byte; returns an empty string if MD5 is unavailable.
	   */
	  private String md5(String str) {
		  try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			  md.update(str.getBytes());
			  byte[] md_bytes = md.digest();
			  
			  StringBuffer buffer = new StringBuffer();
			  //将加密之后的md5Buffer转成String返回 
			  for(int i=0;i<md_bytes.length;i++){
				  // Masking with 0xFF turns a negative byte into 0 to 255 before formatting, e.g.
				  // -85 becomes 171, which prints as "ab".
				  buffer.append(Integer.toHexString(0xFF & md_bytes[i]));
			  }
			  return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	  }

}
