/*
 * Wraps PackageManager lookups and intent launches for other apps and APK files. Lookups go
 * through getPackageInfo, which turns a missing package into null, and the version checks compare
 * versionCode with the caller's number. The intent helpers add FLAG_ACTIVITY_NEW_TASK so they can
 * start from a non-Activity context. They catch and log a failing start instead of throwing. The
 * remaining methods report this app's package, version, device id and signature.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.torbedor.iReader.app.DeviceInfor;

import java.io.File;

/**
 * Installed apps and APK files: lookups, installing, launching, uninstalling, and this app's own
 * package facts.
 */
public class ApkInstallUtil {

	public static PackageInfo getPackageInfo(Context ctx, String packageName) {
		// Any exception, including a name that isn't installed, gives null.
		try {
			return ctx.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isAppInstalled(Context ctx, String packageName) {
		// null or "" counts as not installed without asking the package manager.
		return packageName != null && packageName.length() > 0 && getPackageInfo(ctx, packageName) != null;
	}

	/** Installed with at least the given version code. */
	public static boolean isInstalledOrNewer(Context ctx, String packageName, int versionCode) {
		PackageInfo info = packageName == null ? null : getPackageInfo(ctx, packageName);
		// Example: an installed code of 120 against 110 gives true, and against 130 gives false. A
		// package that isn't installed also gives false.
		return info != null && info.versionCode >= versionCode;
	}

	/** Not installed, or installed older than the given version code. */
	public static boolean needUpdate(Context ctx, String packageName, int versionCode) {
		// Because this is the negation, a missing package or a null name both mean an update is
		// needed.
		return !isInstalledOrNewer(ctx, packageName, versionCode);
	}

	/** Whether the file is an APK the package manager can read. */
	public static boolean isApkFileValid(Context ctx, String path) {
		// getPackageArchiveInfo returns null when the file can't be parsed as a package.
		return path != null && new File(path).isFile()
				&& ctx.getPackageManager().getPackageArchiveInfo(path, 0) != null;
	}

	/** Opens the system installer on the APK. */
	public static void installApk(Context ctx, String path) {
		// A null or missing path returns quietly, with no installer and no log.
		if (path == null || !new File(path).isFile()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Util.getFileUrl gives the Uri the installer receives, and the read grant lets the
		// installer open it.
		intent.setDataAndType(Util.getFileUrl(ctx, new File(path)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public static void uninstall(Context ctx, String packageName) {
		// Opens the system uninstall screen, where the user confirms.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public static boolean launchApp(Context ctx, String packageName) {
		return launchApp(ctx, packageName, null);
	}

	/** Starts the app's launcher screen, handing it data as the "data" extra when given. */
	public static boolean launchApp(Context ctx, String packageName, String data) {
		// A package with no launcher activity, or one that isn't installed, yields a null intent
		// and false.
		Intent intent = packageName == null ? null : ctx.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		if (data != null) {
			intent.putExtra("data", data);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
			// true means the start request was handed over, not that the app is running.
			return true;
		} catch (Exception e) {
			LOG.e(e);
			return false;
		}
	}

	/** Opens the address in the device's browser. */
	public static void openUrl(Context ctx, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

	public static int getVersionCode(Context ctx, String packageName) {
		PackageInfo info = getPackageInfo(ctx, packageName);
		// 0 for a package that isn't installed.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context ctx) {
		PackageInfo info = getPackageInfo(ctx, ctx.getPackageName());
		// Never null: a missing package or version name gives "".
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	/** This build's version name, which ends the app name the requests report. */
	public static String getAppNameSuffix(Context ctx) {
		return getVersionName(ctx);
	}

	public static String getDeviceId(Context ctx) {
		return DeviceInfor.getDeviceId();
	}

	/** MD5 of this app's signing certificate. */
	public static String getApkSignature(Context ctx) {
		return Util.getPackageSignatureByPackageName(ctx, ctx.getPackageName());
	}
}
