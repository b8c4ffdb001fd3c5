/*
 * Shows a short toast of a string resource in the given context.
 */
package object.gwell.utils;

import android.content.Context;
import android.widget.Toast;

public class T {
	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
