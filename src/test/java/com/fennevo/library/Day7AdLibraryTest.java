/*
 * Drives Day7AdLibrary as a Unity game would, under Robolectric, with a fresh activity placed in
 * UnityPlayer.currentActivity before each test. Permission checks are flipped by granting through
 * the application's shadow, and requests are read back from the activity's shadow. appInstallReady
 * is followed to a local StatisticsServer that counts the Click it posts.
 */
package com.fennevo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alviro.ilzzinglobal.resources.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import stats.StatisticsServer;

@RunWith(RobolectricTestRunner.class)
public class Day7AdLibraryTest {
	Activity activity;
	Day7AdLibrary bridge = new Day7AdLibrary();

	@Before
	public void makeActivityCurrent() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Replaced before every test, so no test runs against an activity left from an earlier
		// one.
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void runsAsTheGameApp() {
		assertEquals("com.alviro.ilzzinglobal", activity.getPackageName());
		assertEquals("Ilzzin Global", activity.getString(R.string.app_name));
	}

	@Test
	public void checkPermissionNeedsAllThree() {
		assertFalse(bridge.checkPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
		// With two of the three granted the check still gives false; it passes only once
		// WRITE_EXTERNAL_STORAGE is added.
		assertFalse(bridge.checkPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(bridge.checkPermission());
	}

	@Test
	public void checkPermissionArrNeedsEveryListedOne() {
		// One comma-joined string, the form checkPermissionArr and requestPermissionArr take for a
		// list.
		String list = Manifest.permission.CAMERA + "," + Manifest.permission.RECORD_AUDIO;
		assertFalse(bridge.checkPermissionArr(list));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertFalse(bridge.checkPermissionArr(list));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(bridge.checkPermissionArr(list));
	}

	@Test
	public void requestsAskTheSystemWithCodeZero() {
		bridge.requestPermission();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(bridge.permissions, request.requestedPermissions);
		// Both request methods use code 0, so a permission-result callback sees the same code for
		// either.
		assertEquals(0, request.requestCode);

		bridge.requestPermissionArr(Manifest.permission.CAMERA + "," + Manifest.permission.RECORD_AUDIO);
		request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
		assertEquals(0, request.requestCode);
	}

	@Test
	public void isInstalledApplicationRemembersEachPackage() {
		assertTrue(bridge.isInstalledApplication(activity.getPackageName()));
		assertFalse(bridge.isInstalledApplication("com.example.later"));
		PackageInfo later = new PackageInfo();
		later.packageName = "com.example.later";
		shadowOf(activity.getPackageManager()).installPackage(later);
		// Still false after the install: the answer for a package is kept from its first query, so
		// a later install is not seen.
		assertFalse(bridge.isInstalledApplication("com.example.later"));
	}

	@Test
	public void appInstallReadyKeepsTheInstallAndSendsAClick() throws Exception {
		// Port 0 takes a free port, and the URL is pointed at it before the call that posts.
		StatisticsServer server = new StatisticsServer(0);
		Statistics.STATISTICS_URL = "http://127.0.0.1:" + server.port() + "/statistics";
		bridge.appInstallReady("app7", "banner", "com.example.ad");
		assertEquals("com.example.ad", Day7AdLibrary.installAppData.packageName);
		// Idles the main looper every 10 ms so posted work can run, giving up after 15 seconds if
		// the server never counts the Click.
		long deadline = System.currentTimeMillis() + 15000;
		while (server.count("app7", "banner", "Click") == 0 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
		// Exactly 1: one appInstallReady call posts one Click.
		assertEquals(1, server.count("app7", "banner", "Click"));
	}
}
