/*
 * Reports the device's API level by parsing Build.VERSION.SDK.
 */
package com.telnelin.widgets.onoffpack;

import android.os.Build;

public class Utils
{
	public static int getSDKVersion()
	{
		return Integer.valueOf(Build.VERSION.SDK);
	}
}
