/*
 * Tracks the signed-in account through values stored in ProfilePrefs: a non-empty server id means
 * logged in, and logout blanks the stored account fields, removes CAN_LIVE and signs out of
 * Facebook. getInstance creates the single instance lazily under a class lock.
 */
package com.briralin.camera.common.community.model;

import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.briralin.camera.common.utils.ProfilePrefs;

public class LoginManager {
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    private LoginManager(){

    }

    public boolean isLoggedIn(){
        return !TextUtils.isEmpty(ProfilePrefs.getInstance().getAccountServerId());
    }

    public void logout(){
        ProfilePrefs.getInstance().setAccountId("");
        ProfilePrefs.getInstance().setAccountServerId("");
        ProfilePrefs.getInstance().setAccountIcon("");
        ProfilePrefs.getInstance().setName("");

        ProfilePrefs.getInstance().setAccountToken("");
        ProfilePrefs.getInstance().setSecret("");
        ProfilePrefs.getInstance().remove("CAN_LIVE");
        if(FacebookSdk.isInitialized()) {
            // Fully qualified because this class also has the name LoginManager. It runs only once
            // the Facebook SDK is initialised.
            com.facebook.login.LoginManager.getInstance().logOut();
        }

    }

    public String getUserId(){
        return ProfilePrefs.getInstance().getName();
    }
}
