/*
 * Writes error-level messages through android.util.Log when the static toogle switch is on.
 */
package com.p2p.core.utils;

import android.util.Log;

public class XLog {
	static boolean toogle = true;
	public static void e(String tag,String content){
		if(toogle)
			Log.e(tag, content);
	}
}
