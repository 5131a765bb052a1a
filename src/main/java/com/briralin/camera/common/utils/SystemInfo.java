/*
 * Builds a user-agent string from the platform name, the OS release and the app version name,
 * behind a lazily created shared instance.
 */
package com.briralin.camera.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.briralin.camera.main.CameraApplication;

public class SystemInfo {
    private static SystemInfo instance;
    private final String osName;
    private String userAgent;

    public SystemInfo() {
        osName="Android";
    }

    public static SystemInfo getInstance() {
        if (instance == null) {
            synchronized (SystemInfo.class) {
                if (instance == null) {
                    instance = new SystemInfo();
                }
            }
        }
        return instance;
    }

    public String getUserAgent(){
        // Rebuilt on each call as name, OS release and app version joined by commas; a failed
        // version lookup leaves the last part empty.
        userAgent=osName+","+getOsVersion()+","+getAppVersion();
        return userAgent;
    }

    public String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion(){
        String mVersionName = "";
        try {
            Context context=CameraApplication.getInstance().getApplicationContext();
            PackageManager packageManager=context.getPackageManager();
            PackageInfo packageInfo=packageManager.getPackageInfo(context.getPackageName(),0);
            mVersionName=packageInfo.versionName;
            // A null or empty version name yields an empty string. Any exception from the package
            // lookup also yields an empty string, because the catch falls through with the initial
            // empty value.
            if(null==mVersionName||mVersionName.length()<=0){
                return "";
            }
        }catch (Exception e){

        }
        return mVersionName;
    }

}
