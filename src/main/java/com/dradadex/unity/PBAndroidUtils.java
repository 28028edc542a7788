/*
 * Gives Unity code static helpers backed by one lazily created instance that holds the Activity
 * set by PBInitAndroidUtils. Sharing and the installer lookup read that Activity and do nothing
 * useful until the init call has run: sharing logs and returns, and the installer lookup returns
 * null. Sharing builds a send intent on the UI thread, either as an image stored in the media
 * library or as plain text. It then opens the intent directly in a matching app or through a
 * chooser. The package-name lookup uses only the Activity passed to it.
 */
package com.dradadex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

@SuppressLint("DefaultLocale")
public class PBAndroidUtils {
	public static final String VERSION = "1.0";

	private static final String LOGTAG = "PBAndroidUtils";

	private static PBAndroidUtils instance = null;
	private Activity mainActivity;

	/**
	 * Initializes a PBAndroidUtils.
	 */
	private PBAndroidUtils() {
		Log.d(LOGTAG, "Created Instance!");
	}

	/**
	 * Returns the current instance of the PBAndroidUtils, creating one if necessary.
	 *
	 * @return the current PBAndroidUtils
	 */
	public static PBAndroidUtils instance() {
		if (instance == null) {
			instance = new PBAndroidUtils();
		}

		return instance;
	}

	/**
	 * Must run before PBshareScreenShot or PBgetInstallerString, which read the Activity stored
	 * here; a later call replaces it.
	 */
	public static void PBInitAndroidUtils(final Activity activity) {
		PBAndroidUtils plugin = PBAndroidUtils.instance();
		plugin.mainActivity = activity;
		Log.d(LOGTAG, "PBAndroidUtils initialized");
	}

	public static String PBgetPackageName(final Activity activity) {
		if (activity != null) {
			return activity.getPackageName();
		}
		// With a null Activity the caller receives this message text where a package name would
		// be.
		return "No Activity passed!";
	}

	public static void PBshareScreenShot(
			final String imagePath,
			final String title,
			final String body,
			final boolean forceFacebook
	) {
		final PBAndroidUtils plugin = PBAndroidUtils.instance();
		Log.d(LOGTAG, "Sharing item called");
		if (plugin == null || plugin.mainActivity == null) {
			Log.d(LOGTAG, "Plugin not initialized - aborting");
			return;
		}

		// The work is posted to the UI thread, so this method returns before the share opens and
		// reports no failure to its caller.
		plugin.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);

				if (imagePath != null && imagePath.length() != 0) {
					Log.d(LOGTAG, "Sharing image");

					File screenshotFile = new File(imagePath);
					Log.i(LOGTAG, "file saved to:" + screenshotFile.toString());

					// If insertImage throws this stays empty, and it is null when the image could
					// not be stored: either way the share is aborted below.
					String sourceURL = "";
					try {
						sourceURL = MediaStore.Images.Media.insertImage(
								plugin.mainActivity.getContentResolver(),
								imagePath,
								"Screen",
								"screenshot"
						);
						Log.d(LOGTAG, "new URL: " + sourceURL);
					} catch(FileNotFoundException e) {
						Log.d(LOGTAG, "File not found!");
						e.printStackTrace();
					}
					// A null or empty result means the image was not stored, so the runnable
					// returns without starting any share.
					if (sourceURL == null || sourceURL.length() == 0) {
						return;
					}

					Log.i(LOGTAG, "Source URI: " + Uri.parse(sourceURL).toString());

					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Image shares put the title in the text extra and the body in the subject,
					// the reverse of the text-only branch.
					shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, body);
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(sourceURL));
					shareIntent.setType("image/*");
				} else {
					Log.d(LOGTAG, "Sharing URL");

					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				}

				boolean installed = false;
				// Only the first resolved activity whose lower-cased package name starts with this
				// prefix is chosen; if none matches, the chooser is shown instead.
				if (forceFacebook) {
					final List<ResolveInfo> matches = plugin.mainActivity.getPackageManager().queryIntentActivities(shareIntent, 0);
					for (final ResolveInfo info : matches) {
						if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
							shareIntent.setPackage(info.activityInfo.packageName);
							installed = true;
							break;
						}
					}
				}

				if (installed) {
					plugin.mainActivity.startActivity(shareIntent);
				} else {
					plugin.mainActivity.startActivity(Intent.createChooser(shareIntent, "Share with..."));
				}
			}
		});
	}

	public static String PBgetInstallerString(final String packageName)
	{
		String retval = null;
		PBAndroidUtils plugin = PBAndroidUtils.instance();
		if (plugin == null || plugin.mainActivity == null)
		{
			Log.d(LOGTAG, "PBAndroidUtils has not been initialized!");
		}
		else
		{
			Log.d(LOGTAG, "trying to fetch installer string for " + packageName);
			PackageManager myPM = plugin.mainActivity.getPackageManager();
			if (myPM != null)
			{
				// Can be null when the system has no installer recorded for the package.
				retval = myPM.getInstallerPackageName(packageName);
				Log.d(LOGTAG, "found '" + retval + "' as installer name");
			}
			else
			{
				// Returned instead of an installer name when the package manager is unavailable,
				// so callers see a non-null string here.
				retval = "PM is NULL";
			}
		}
		
		return retval;
	}
}
