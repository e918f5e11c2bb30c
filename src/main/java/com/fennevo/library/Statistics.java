/*
 * Builds a three-field form from the arguments and hands it to HttpNetworkManager.postExecute. The
 * listener only logs the server's reply or error code, so the caller learns nothing of the outcome
 * and a failed send is not retried.
 */
package com.fennevo.library;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends ad statistics (appId, adType and a type such as "Click") to the statistics server as a form
 * POST through HttpNetworkManager.postExecute, so it must be called on a thread with a Looper.
 */
public class Statistics
{
	/**
	 * Mutable and read on each call, so tests point it at a local StatisticsServer on a free port
	 * before calling doStatistics.
	 */
	public static String STATISTICS_URL = "http://127.0.0.1:18088/statistics";
	
	public static void doStatistics(final String appId, final String adType, final String type) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("appId", appId));
		nameValuePairs.add(new BasicNameValuePair("adType", adType));
		nameValuePairs.add(new BasicNameValuePair("type", type));
		
		HttpNetworkManager.postExecute(STATISTICS_URL, nameValuePairs, new HttpNetworkManager.HttpNetworkListener() {
			public void onComplete(String response) {
				Log.d("Statistics", type + " " + appId + " " + adType + " sent: " + response);
			}
			
			public void onError(int code) {
				Log.e("Statistics", type + " " + appId + " " + adType + " failed: " + code);
			}
		});
	}
}
