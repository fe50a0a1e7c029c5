/*
 * Browser hand-off that always fails: createDialogForBrowserHandler throws
 * NoGoodServiceAppFoundException on every call, so callers reach their catch path, and
 * createNotFoundErrorDialog builds the message dialog for that case.
 */
package com.lanvino.common.mdm.gd.appkinetics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.lanvino.common.R;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;

/**
 * Opens links through a browser app of the device-management container. With no container there
 * is no such app.
 */
public class AppKineticsHandler {

	public static Dialog createDialogForBrowserHandler(Activity activity, String url) throws NoGoodServiceAppFoundException {
		throw new NoGoodServiceAppFoundException();
	}

	public static Dialog createNotFoundErrorDialog(Activity activity) {
		return new AlertDialog.Builder(activity)
				.setMessage(R.string.tGoodBrowserNotFound)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
