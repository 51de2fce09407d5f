// Stand-in for the share SDK's ShareSDK entry point: nothing to set up, sharing goes through the system share sheet; not the real SDK.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Empty here; the SDK initialises itself.
	 */
	public static void initSDK(Context context) {
	}
}
