/*
 * Holds one tab's two icons, optional badge, name, optional hint and an opaque screen-tab object;
 * tabs compare and hash only by an id computed from the name at construction.
 */
package com.lanvino.common.customelements.internal.views.tabs;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SimpleTab
{
	@NonNull public Drawable iconNormal;
	@NonNull public Drawable iconActive;
	@Nullable public BadgeInfo badge;
	@NonNull public String name;
	@Nullable public String hint;
	/**
	 * Reassigning id after a tab sits in a hash set or map strands it under its old hash.
	 */
	public int id;					// used for comparing tabs
	/**
	 * Opaque; only returned by getScreenTab.
	 */
	private final Object mScreenTab;

	public SimpleTab(Object screenTab, @NonNull Drawable iconNormal, @NonNull Drawable iconActive,
					 @Nullable BadgeInfo badge, @NonNull String name, @Nullable String hint)
	{
		// Badge and hint may be null; the name and both icons may not.
		if (name == null || iconNormal == null || iconActive == null)
			throw new IllegalArgumentException("Name parameter must not be null.");

		mScreenTab = screenTab;
		this.iconNormal = iconNormal;
		this.iconActive = iconActive;
		this.badge = badge;
		this.name = name;
		this.hint = hint;

		// Tabs with the same name get the same id and so are equal whatever their icons; Math.abs
		// leaves Integer.MIN_VALUE negative.
		id = Math.abs(name.hashCode());
	}

	/**
	 * Delegates with a null badge, so the same null checks apply.
	 */
	public SimpleTab(Object screenTab, Drawable iconNormal, Drawable iconActive, String name, String hint)
	{
		this(screenTab, iconNormal, iconActive, null, name, hint);
	}

	@Override
	public boolean equals(Object other)
	{
		// Only the id decides equality. hashCode is derived from the same id, so equal tabs
		// land in the same hash bucket.
		return (other instanceof SimpleTab) && (this.id == ((SimpleTab) other).id);
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	public Object getScreenTab()
	{
		return mScreenTab;
	}
}
