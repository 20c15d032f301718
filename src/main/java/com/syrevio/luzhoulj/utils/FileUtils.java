/*
 * Reports a download's state from the files on disk: the final file gives "finished", no ".temp"
 * file gives "init", and a ".temp" file alone gives "downloading".
 */
package com.syrevio.luzhoulj.utils;

import java.io.File;

public class FileUtils {
    public static String isFileExit(String filepath){
    	
    	File file = new File(filepath+".temp");
    	File file1 = new File(filepath);
    	
    	if(file1.exists()){//已经下载好
    		return "finished";
    	}
    	if(!file.exists()) {//临时文件也不存在，则初始化状态
    		return "init";
    	}
    	if(file.exists()) {//只有临时文件，则正在下载
    		return "downloading";
    	}
    	return "error";
    }
}
