/*
 * Wraps the private SharedPreferences file "profile" in a lazily created, process-wide singleton.
 * Missing keys return fixed defaults: "" for strings, -1 for longs, 0 for ints and false for
 * booleans, unless a default is passed in. Every write goes through commit(), which writes
 * synchronously on the calling thread. The sticker methods store plain strings in the same file
 * under the caller's keys.
 */
package com.pd.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private SharedPreferences mPref;

	/**
	 * Only the first getInstance context opens the file, and later contexts are ignored.
	 */
	private static PreferenceUtil mInstance = null;

	private PreferenceUtil(Context context) {
		init(context);
	}
	
	/**
	 * synchronized so that concurrent first calls create just one instance.
	 */
	public synchronized static PreferenceUtil getInstance(Context context){
		if (mInstance == null) {
			mInstance = new PreferenceUtil(context);
		}
		return mInstance;
	}

	public void init(Context context) {
		// Runs only once, so a later init call with another context changes nothing.
		if (mPref == null) {
			mPref = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
		}
	}
	
	/** 
	 * 存储数据
	 * @param key,KEY
	 * @param value,数据
	 * 
	 */
	public void putString(String key, String value) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	/** 清理存储数据
	 */
	public void clear() {
		// This is the only method that checks mPref. The others rely on the constructor having set
		// it.
		if(mPref != null) mPref.edit().clear().commit();
	}
	/** 
	 * 存储数据
	 * @param key,KEY
	 * @param value,数据
	 * 
	 */
	public void putLong(String key, long value) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putLong(key, value);
		edit.commit();
	}
	
	/** 
	 * 存储数据
	 * @param key,KEY
	 * @param value,数据
	 * 
	 */
	public void putInt(String key, int value) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	/** 存储布尔值
	 */
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	public String getString(String key) {
		return mPref.getString(key, "");
	}
	
	public long getLong(String key) {
		// A stored -1 cannot be told apart from a missing key, so use contains when that matters.
		return mPref.getLong(key, -1);
	}
	
	public int getInt(String key) {
		return mPref.getInt(key, 0);
	}
	
	public int getInt(String key, int def) {
		return mPref.getInt(key, def);
	}
	/** 获取布尔值
	 */
	public boolean getBoolean(String key) {
		return mPref.getBoolean(key, false);
	}
	
	/** 获取布尔值
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return mPref.getBoolean(key, defValue);
	}
	
	/** 判断是否存储值
	 */
	public boolean contains(String key) {
		return mPref.contains(key);
	}
	
	/** 移除一个键值对应的数据
	 */
	public void remove(String key) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.remove(key);
		edit.commit();
	}
	
	/**
	 * 贴图商店道具列表存储
	 */
	public void putPicStickerItems(String key, String value) {
		// Shares the same key space as putString, so an equal key overwrites either entry.
		SharedPreferences.Editor edit = mPref.edit();
		edit.putString(key, value);
		edit.commit();
	}
	/**
	 * 贴图商店分类列表存储
	 */
	public void putPicStickerClassify(String key, String value) {
		SharedPreferences.Editor edit = mPref.edit();
		edit.putString(key, value);
		edit.commit();
		
	}
	/**
	 * 取出贴图列表存储的数据
	 */
	public String getPicStickerItems(String key) {
		return mPref.getString(key, "");
	}
	/**
	 * 取出分类列表存储的数据
	 */
	public String getPicStickerClassify(String key) {
		return mPref.getString(key, "");
	}
}
