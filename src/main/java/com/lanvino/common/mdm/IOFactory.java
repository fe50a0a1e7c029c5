/*
 * Routes every file, stream and preferences creation through one interface, so storage can be
 * swapped in one place; Factories.getIOFactory returns the instance in use. Every method is
 * declared never to return null, and a stream that cannot be opened is reported as
 * FileNotFoundException instead.
 */
package com.lanvino.common.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Makes the files, streams and preferences the app stores its data in.
 */
public interface IOFactory {

	@NonNull File newFile(String path);

	@NonNull File newFile(File parent, String path);

	@NonNull File newFile(String path, String name);

	@NonNull FileInputStream newFileInputStream(String path) throws FileNotFoundException;

	@NonNull FileInputStream newFileInputStream(File file) throws FileNotFoundException;

	@NonNull FileInputStream openInputStream(Context context, String path) throws FileNotFoundException;

	@NonNull FileOutputStream newFileOutputStream(String path) throws FileNotFoundException;

	@NonNull FileOutputStream newFileOutputStream(File file) throws FileNotFoundException;

	@NonNull FileOutputStream openOutputStream(Context context, String path, int mode) throws FileNotFoundException;

	@NonNull SharedPreferences getSharedPreferences(Context context, String name, int mode);

	@NonNull SharedPreferences getDefaultSharedPreferences(Context context);

	@NonNull String getSharedPreferencesRootPath(Context context);
}
