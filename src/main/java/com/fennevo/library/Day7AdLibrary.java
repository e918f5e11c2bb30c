/*
 * Exposes runtime-permission checks and requests and installed-package lookups to a Unity player,
 * always working against UnityPlayer.currentActivity. Permission checks return false at the first
 * permission that is not granted. Requests go through ActivityCompat with request code 0, so the
 * grant result arrives in that activity's callback. Install lookups are cached in a static map.
 * appInstallReady stores the details of one pending app install on the UI thread before passing
 * its id and type to Statistics.
 */
package com.fennevo.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class Day7AdLibrary {

	/**
	 * Value holder for the app id, ad type and package name of an install request; only one
	 * instance is kept at a time, in installAppData.
	 */
	class InstallAppData
	{	
		public String appId;
		public String adType;
		public String packageName;
		
		public InstallAppData()
		{
			
		}
		
		public InstallAppData(String _appId, String _adType, String _packageName)
		{
			appId = _appId;
			adType = _adType;
			packageName = _packageName;
		}
		
	}
	
	// 변수
	static InstallAppData installAppData = null;
    Context mContext;
    /**
     * Caches isInstalledApplication answers by package name for the life of the process; an entry
     * is never refreshed, so an app installed or removed after its first lookup keeps its old
     * answer.
     */
    static HashMap<String, Boolean> appInfo = new HashMap<String, Boolean>();
	
    /**
     * Default set checked by checkPermission and requested by requestPermission.
     */
    String[] permissions = new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    //--------------------------------------------------------------------------------
    // 권한설정 관련 메서드
    //--------------------------------------------------------------------------------
    /**
     * 필요한 권한 체크.
     * @return 필요한 권한이 있으면 true 없다면 false.
     */
    public boolean checkPermission()
    {
        for(int i=0; i<permissions.length; i++)
        {
            if( !(ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permissions[i] ) == PackageManager.PERMISSION_GRANTED))
                return	false;
        }
        return	true;
    }

    /**
     * 권한배열을 체크
     * @param str 배열을 구별하는 문자열
     * @return 배열중 권한이 빠진 권한이 있다면 false반환. 모두 소유하고 있다면 true
     */
    public boolean checkPermissionArr(String str)
    {
        // Names are split on commas with no trimming: "a,b" checks a then b, and a space after a
        // comma becomes part of the next name.
        String[] str_arr = str.split(",");
        for(int i=0; i<str_arr.length; i++)
        {
            if( !(ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, str_arr[i] ) == PackageManager.PERMISSION_GRANTED))
                return	false;
        }
        return	true;
    }

    /**
     * 권한요청.
     */
    public void requestPermission()
    {
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, 0);
    }

    /**
     * 권한배열요청
     * @param str 배열을 구별하는 문자열
     */
    public void requestPermissionArr(String str)
    {
        // This local array shadows the field, so only the permissions named in str are requested.
        String[] permissions = str.split(",");
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, 0);
    }

    /**
     * 앱 설치 체크
     * @param packageName 패키지명.
     * @return packageName을 가진 어플리케이션이 설치되어 있다면 true 아니면 false
     */
    public boolean isInstalledApplication(String packageName) {
        // A cached answer, true or false, skips the package manager lookup.
        Boolean containsPackage = appInfo.get(packageName);
        if( containsPackage != null ) return containsPackage;
        PackageManager pkgMgr = UnityPlayer.currentActivity.getPackageManager();
        try {
            // The call only tests existence: NameNotFoundException means not installed, and the
            // returned info is discarded.
            pkgMgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            appInfo.put(packageName, false);
            return false;
        }
        appInfo.put(packageName, true);
        return true;
    }

    public void appInstallReady(String _appId, String _adType, String _packageName)
    {
        // The record is replaced and the click reported on the UI thread, once for each call.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                installAppData = null;
                installAppData = new InstallAppData( _appId, _adType, _packageName );
                Statistics.doStatistics(_appId, _adType, "Click");
            }
        });
    }

}
