/*
 * Wraps the "profile" SharedPreferences file in an eagerly created singleton that stores account
 * fields and arbitrary typed values. The instance is built when the class loads, and its
 * constructor binds to the application context from CameraApplication, so that application object
 * must exist before first use. Every write uses its own editor and commit, so each setter persists
 * synchronously and independently. Named setters such as setAccountId use plain keys that the
 * generic putString and getString can also reach.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.briralin.camera.main.CameraApplication;

public class ProfilePrefs {

	/**
	 * Created during class initialization, so init in the constructor has run before getInstance
	 * can return.
	 */
	private static ProfilePrefs instance = new ProfilePrefs();
	private SharedPreferences preferences;

	private ProfilePrefs() {
        init(CameraApplication.getInstance().getApplicationContext());
	}

	public static ProfilePrefs getInstance() {
		return instance;
	}

	/**
	 * Only the first call made while preferences is unset takes effect; later calls keep the
	 * existing file, even with a different context. Mode 0 is private mode.
	 */
	public void init(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences("profile", 0);
		}
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		// commit writes to disk on the calling thread, and its boolean result is not checked.
		edit.commit();
	}

	public void putLong(String key, long value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Missing keys read as "" here, -1 in getLong, 0 in getInt and false in getBoolean; the
	 * WithDefault variants let the caller choose instead.
	 */
	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public String getStringWithDefault(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, -1);
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public int getIntWithDefault(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public boolean getBooleanWithDefault(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void remove(String key) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.remove(key);
		edit.commit();
	}

	public void setAccountId(String accountId) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("accountId", accountId);
		edit.commit();
	}

	public String getAccountId() {
		return preferences.getString("accountId", "");
	}

	public void setAccountServerId(String accountId) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("accountServerId", accountId);
		edit.commit();
	}

	public String getAccountServerId() {
		return preferences.getString("accountServerId", "");
	}

	public void setName(String name) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("name", name);
		edit.commit();
	}

	public String getName() {
		return preferences.getString("name", "");
	}

	public void setAccountIcon(String accountIcon) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("accountIcon", accountIcon);
		edit.commit();
	}

	public String getAccountIcon() {
		return preferences.getString("accountIcon", "");
	}

	public void setAccountToken(String accountToken) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("accountToken", accountToken);
		edit.commit();
	}

	public String getAccountToken() {
		return preferences.getString("accountToken", "");
	}

	public void setSecret(String secret) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("secret", secret);
		edit.commit();
	}

	public String getSecret() {
		return preferences.getString("secret", "");
	}

	/**
	 * Sign, nation and gender have setters only; their values can be read back through getString
	 * with the keys "sign", "nation" and "gender".
	 */
	public void setSign(String sign) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("sign", sign);
		edit.commit();
	}

	public void setNation(String nation) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("nation", nation);
		edit.commit();
	}

	public void setGender(String gender) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("gender", gender);
		edit.commit();
	}

	public void setIsV(String isV) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("isV", isV);
		edit.commit();
	}

	public String getIsV() {
		return preferences.getString("isV", "");
	}

	public void setRecommendJson(String recommend) {
		SharedPreferences.Editor edit = preferences.edit();
		// The key contains a dot but is only a preference key, not a file name.
		edit.putString("recommend.json", recommend);
		edit.commit();
	}

	public String getRecommendJson() {
		return preferences.getString("recommend.json", "");
	}
}
