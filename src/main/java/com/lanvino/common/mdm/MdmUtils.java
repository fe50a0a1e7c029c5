/*
 * Static helpers whose policy checks always answer false here, so callers take their unrestricted
 * path; the copy-paste block and the two wipes act on the app directly.
 */
package com.lanvino.common.mdm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lanvino.common.util.Log;

import java.io.File;

/**
 * Device-management helpers. With no device-management container there is no data-leakage or
 * copy/paste policy and no container branding; wiping clears the app's own data.
 */
public class MdmUtils {
	private static final String TAG = "MdmUtils";

	/** True when the container's data-leakage policy is in force; never without a container. */
	public static boolean isDataLeakagePolicyEnforced() {
		return false;
	}

	/** True when the container restricts copy and paste; never without a container. */
	public static boolean isCopyPasteRestricted(Activity activity) {
		return false;
	}

	/** Turns off selecting, copying and pasting on the field. */
	public static void blockCopyPasteOnEditText(EditText editText) {
		// Without long-click and selection the field offers no way to start selecting text.
		editText.setLongClickable(false);
		editText.setTextIsSelectable(false);
		// Returning false from onCreateActionMode cancels the action mode, so no cut, copy or
		// paste toolbar appears even if a selection starts another way.
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		});
	}

	/** Hands the logo to the container's own screens; there are none without a container. */
	public static void applyGoodBranding(Activity activity, Drawable logo) {
		Log.d(TAG, "applyGoodBranding - no device-management container");
	}

	/** Deletes the app's files, databases and preferences. */
	public static void wipeAllData(Context context) {
		Log.w(TAG, "wipeAllData");
		File dataDir = new File(context.getApplicationInfo().dataDir);
		String[] children = dataDir.list();
		// list returns null when the directory is missing or unreadable; then nothing is deleted.
		if (children == null)
			return;
		for (String child : children) {
			// The lib folder holds the installed native libraries, not data.
			if (!child.equals("lib"))
				delete(new File(dataDir, child));
		}
	}

	/** Has the system clear all the app's data, which also ends the app. */
	public static void wipeAllDataWithPackageManager(Context context) {
		Log.w(TAG, "wipeAllDataWithPackageManager");
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// clearApplicationUserData returns false when the request fails, and the manual wipe runs
		// instead. When the request is accepted, the system clears the data and ends the process.
		if (activityManager == null || !activityManager.clearApplicationUserData())
			wipeAllData(context);
	}

	private static void delete(File file) {
		// Depth first: children are removed before their directory, because File.delete fails on a
		// non-empty directory; listFiles is null for plain files.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		// A failed delete is logged and the wipe carries on with the rest.
		if (!file.delete())
			Log.w(TAG, "wipeAllData - could not delete " + file);
	}
}
