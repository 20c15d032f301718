/*
 * Fetches from URLs in two ways: an instance method reads a text response into one String, and a
 * static method reads stored login credentials and hands a file download to HttpUtils.doBasicAuth,
 * returning that method's result code.
 */
package com.syrevio.luzhoulj.utils;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

	private static URL url = null;
	public final static String tag="HttpDownloader";// 日志标签
	/**
     * 根据URL下载文本,返回string字符串
     * @param urlStr
     * @return 下载的文本内容
     */
    public String download(String urlStr){
    	
    	StringBuffer sb = new StringBuffer();
    	String line = null;
    	BufferedReader buffer = null;
    	try {
    		url = new URL(urlStr);
    		HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
    		buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
    		while((line = buffer.readLine()) != null){
    			// readLine strips line terminators, so lines are joined with no newlines between
    			// them.
    			sb.append(line);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally{
    		try {
    			//关闭流
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// On any exception this returns whatever was read before it, possibly an empty string.
    	return sb.toString();
    }
    
    /**
     * 下载档案客户端
     * @param urlStr_https  下载路径
     * @return 下载结果码
     */
    public static int download(String urlStr_https,Context ctx,String filename, 
    		int contentlen,Handler handler, int completesize, String localpath){

        // Credentials come from private SharedPreferences; a missing entry yields an empty string,
        // which is passed on unchanged.
        String name = ctx.getSharedPreferences("SYREVIO_USER_PREFERENCES", Context.MODE_PRIVATE).
                getString("SYREVIO_LOGINNAME ", "");
        String pass = ctx.getSharedPreferences("SYREVIO_USER_PREFERENCES", Context.MODE_PRIVATE).
                getString("SYREVIO_PASSWORD", "");
    	return HttpUtils.doBasicAuth(urlStr_https, name, pass, filename,contentlen,handler,completesize,localpath);

    }
}
