/*
 * Plays the Unity host under Robolectric. It starts a StatisticsServer, makes an activity current,
 * then calls each Day7AdLibrary method in turn and prints what it returns. The requested
 * permissions are granted in between, so checkPermission is seen both ways. It ends by waiting for
 * the Click from appInstallReady to be counted, then stops the server.
 */
package com.fennevo.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stats.StatisticsServer;

/**
 * Does Unity's part under Robolectric: makes an activity current and calls the bridge as a game
 * would, printing each call with its result. Run with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Uses StatisticsServer.PORT, which is 18088 unless -Dstatistics.port says otherwise, so
		// the constructor throws if that port is already taken; the URL is still rewritten to the
		// port actually bound.
		StatisticsServer server = new StatisticsServer(StatisticsServer.PORT);
		Statistics.STATISTICS_URL = "http://127.0.0.1:" + server.port() + "/statistics";
		System.out.println("Statistics.STATISTICS_URL = " + Statistics.STATISTICS_URL);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		Day7AdLibrary bridge = new Day7AdLibrary();

		System.out.println("checkPermission() = " + bridge.checkPermission());
		bridge.requestPermission();
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		System.out.println("requestPermission() asked for " + Arrays.toString(asked));
		shadowOf(activity.getApplication()).grantPermissions(asked);
		System.out.println("the user granted them; checkPermission() = " + bridge.checkPermission());
		// CAMERA was never granted and GET_ACCOUNTS was, so this check prints false.
		String list = "android.permission.CAMERA,android.permission.GET_ACCOUNTS";
		System.out.println("checkPermissionArr(\"" + list + "\") = " + bridge.checkPermissionArr(list));
		bridge.requestPermissionArr(list);
		asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		System.out.println("requestPermissionArr(\"" + list + "\") asked for " + Arrays.toString(asked));
		System.out.println("isInstalledApplication(\"" + activity.getPackageName() + "\") = "
				+ bridge.isInstalledApplication(activity.getPackageName()));
		System.out.println("isInstalledApplication(\"com.example.absent\") = " + bridge.isInstalledApplication("com.example.absent"));

		bridge.appInstallReady("1001", "interstitial", "com.example.advertised");
		System.out.println("appInstallReady(\"1001\", \"interstitial\", \"com.example.advertised\") sent a Click");
		// Idles the main looper until the server has counted the Click or 15 seconds pass; nothing
		// is asserted, and the server's own log shows the count.
		long deadline = System.currentTimeMillis() + 15000;
		while (server.count("1001", "interstitial", "Click") == 0 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
	}
}
