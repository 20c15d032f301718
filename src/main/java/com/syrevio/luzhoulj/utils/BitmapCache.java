package com.syrevio.luzhoulj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrevio.luzhoulj.R;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * Singleton cache of soft bitmap references, keyed by string.
 */
public class BitmapCache {
	
	 //位图集合
	 private Hashtable<String, BitmapCacheRef> bitmapRefs = new Hashtable<String, BitmapCacheRef>();			
	 //引用队列
	 private ReferenceQueue<Bitmap> q = new ReferenceQueue<Bitmap>();
	 
	 /**
	  * Created lazily in getInstance; the constructor is private so no second cache exists.
	  */
	 private static BitmapCache cache;
	 
	 private BitmapCache(){
		
	 }
	 
	/**
	 * 获取单例的bitmap缓存对象 
	 * @return   
	 */	
	public static BitmapCache getInstance(){
		//单例模式
		if (cache == null) {
			cache = new BitmapCache();
		}
		return cache;
	}					
			 
     /**
	 * 缓存位图数据 
	 * @param bm   
	 */	 
	 private void cacheBitmap(String ID, Bitmap bm){
		//清除掉已被回收的BitmapCacheRef对象
		  cleanCache();	
		  // Keyed by the ID getBitmap looks up, the same value BitmapCacheRef stores as _key; the
		  // reference is enqueued on q once its bitmap is reclaimed.
		  BitmapCacheRef ref = new BitmapCacheRef(bm, q, ID);
		  bitmapRefs.put(ID,ref);
	 }
	 

     /**
	 * 获取位图 
	 * @return   
	 */	
	public Bitmap getBitmap(String ID,Context context) {		
		Bitmap bitmap = null;	
		//先从缓存中获得位图
		if (bitmapRefs.containsKey(ID)) {
			BitmapCacheRef ref = bitmapRefs.get(ID);
			bitmap = ref.get();			
		}		
		//缓存中没有则加载默认图片
		if (bitmap == null) {
			// Never returns null: a missing or reclaimed entry is replaced by the ic_launcher
			// placeholder.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);			
			cacheBitmap(ID, bitmap);
		}
		return bitmap;
	}	   
	  
	  /**
  	 * 清除已经被回收的位图 
  	 */	 
	 private void cleanCache() {
		//检查是否有已经被回收的位图，有则清除掉
		 BitmapCacheRef ref = null;
		 // Drops entries whose references were enqueued on q after their bitmaps were reclaimed.
		 while ((ref = (BitmapCacheRef) q.poll()) != null) {
			bitmapRefs.remove(ref._key);
		}
	}
    
     /**
    	 * 清除所有位图缓存 
    	 */	  
	
	  public void clearCache() {
		 cleanCache();//清除回收的位图
		 bitmapRefs.clear();//再清除缓存 回收内存
		 // Only a request; the VM may collect nothing.
		 System.gc();
		 System.runFinalization();
		 System.out.println("清除缓存");
	  }

    
    /**
	 * BitmapCacheRef 
	 */	
	static class BitmapCacheRef extends SoftReference<Bitmap>{
		
		//缓存的图片名字
		String _key;
		
		public BitmapCacheRef(Bitmap bm, ReferenceQueue<Bitmap> q, String key) {
			super(bm, q);
			_key = key;
		}
		
	} 
	
}
