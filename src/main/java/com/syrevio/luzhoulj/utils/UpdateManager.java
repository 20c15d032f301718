/*
 * Reads the installed version name, compares it part by part with the version the server gives,
 * then shows a dialog for a newer one, a toast for none when asked, or nothing at all. The single
 * instance is made on the first call to getUpdateManager and kept in a static field.
 */
package com.syrevio.luzhoulj.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Compares the version the server announces with the installed one.
 */
public class UpdateManager {

	private static final String tag = "UpdateManager";
	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * @param serverVersion version name from GetVersion.ashx
	 * @param isShowDialog announce a newer version in a dialog
	 * @param isShowNoNew say so in a toast when no newer version exists (manual check)
	 */
	public void checkAppUpdate(String serverVersion, Context context, boolean isShowDialog, boolean isShowNoNew)
			throws PackageManager.NameNotFoundException {
		String curVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		Log.i(tag, "current:" + curVersion + "|server:" + serverVersion);
		// Against an installed 1.0, "1.0.1" compares 1 with 1, 0 with 0, then 1 with a padded 0,
		// so it is newer; with isShowDialog false nothing shows, because the toast is only the
		// else branch.
		if (compare(serverVersion, curVersion) > 0) {
			if (isShowDialog) {
				new AlertDialog.Builder(context).setTitle("版本更新")
						.setMessage("发现新版本 " + serverVersion + "，当前版本 " + curVersion)
						.setPositiveButton("确定", null).show();
			}
		} else if (isShowNoNew) {
			Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	private static int compare(String a, String b) {
		String[] x = a == null ? new String[0] : a.trim().split("\\.");
		String[] y = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// The shorter version is padded with "0", so "1" equals "1.0", and "1.10" beats "1.9"
			// because 10 is greater than 9.
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(p), Long.parseLong(q));
			} catch (NumberFormatException e) {
				c = p.compareTo(q);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
