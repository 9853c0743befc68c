/*
 * Sends a local broadcast with action "update" that carries a GitAction value, so receivers
 * registered in the app process can react to git dialogs. The second overload also carries url,
 * base path, user name and password extras. Nothing is sent when context is null.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorberix.verbtex.service.GitAction;

public class DialogHelper {

	public static void notifyCaller(Context context, GitAction action) {
		Intent intent = new Intent("update");
		intent.putExtra("action", action.value);

		if(context != null) LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	public static void notifyCaller(Context context, GitAction action, String url, String basePath, String username, String password) {
		Intent intent = new Intent("update");
		intent.putExtra("action", action.value);

		intent.putExtra("url", url);
		intent.putExtra("basePath", basePath);
		intent.putExtra("userName", username);
		intent.putExtra("password", password);

		if(context != null) LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

}
