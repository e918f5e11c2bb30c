// Stand-in for Unity's player class: the engine is not rebuilt here. It holds only the activity
// that the host (Unity, or the example under Robolectric) makes current.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Nothing sets it here, unlike Unity's player.
	 */
	public static Activity currentActivity;
}
