/*
 * A plain holder with public mutable fields and no checks; every field is null until someone sets
 * it.
 */
package com.lanvino.common.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An application that can crop a photo, as offered to the user.
 */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    /** Starts the crop in that application. */
    public Intent appIntent;
}
