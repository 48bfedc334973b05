/*
 * Builds the User-Agent text from the app's package, version name, Android release and device
 * model.
 */
package com.dalneno.sdk.common;

import android.content.Context;
import android.os.Build;

/**
 * HTTP公共信息
 * 
 * 
 */
public class HttpCommon {

	/**
	 * 请求的User-Agent：应用包名/版本名 (Android 系统版本; 机型)
	 */
	public static String getUserAgent(Context context) {
		String versionName = null;
		try {
			// If the lookup fails, versionName stays null and the text reads "pkg/null (Android …;
			// …)".
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return context.getPackageName() + "/" + versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
