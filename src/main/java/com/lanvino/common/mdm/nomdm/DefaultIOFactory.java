/*
 * Implements IOFactory by handing each call straight to a java.io constructor, to the Context's
 * own file and SharedPreferences methods, or to PreferenceManager. It adds no checks, caching or
 * state of its own, so each method behaves exactly like the platform call it wraps, including the
 * FileNotFoundException cases.
 */
package com.lanvino.common.mdm.nomdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.lanvino.common.mdm.IOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DefaultIOFactory implements IOFactory {

	@NonNull
	@Override
	public File newFile(String path) {
		return new File(path);
	}

	@NonNull
	@Override
	public File newFile(File parent, String path) {
		return new File(parent, path);
	}

	@NonNull
	@Override
	public File newFile(String path, String name) {
		return new File(path, name);
	}

	@NonNull
	@Override
	public FileInputStream newFileInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	@NonNull
	@Override
	public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@NonNull
	@Override
	public FileInputStream openInputStream(Context context, String path) throws FileNotFoundException {
		// Context.openFileInput resolves the name inside the app's private files directory and
		// rejects a name that contains a path separator, so a full path belongs in
		// newFileInputStream instead.
		return context.openFileInput(path);
	}

	@NonNull
	@Override
	public FileOutputStream newFileOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	@NonNull
	@Override
	public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	@NonNull
	@Override
	public FileOutputStream openOutputStream(Context context, String path, int mode) throws FileNotFoundException {
		// The mode is passed through unchanged, for example Context.MODE_PRIVATE, or MODE_APPEND
		// to add to an existing file.
		return context.openFileOutput(path, mode);
	}

	@NonNull
	@Override
	public SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	@NonNull
	@Override
	public SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@NonNull
	@Override
	public String getSharedPreferencesRootPath(Context context) {
		// The result is derived, not queried: a files directory of /data/data/pkg/files has the
		// parent /data/data/pkg, giving /data/data/pkg/shared_prefs/. The trailing slash lets
		// callers append a file name directly.
		return context.getFilesDir().getParent() + "/shared_prefs/";
	}

}
