/*
 * Holds one row of an account-template list: a display name, an icon URI, an int row type, a
 * progress flag and a template name. compareTo orders rows by type, either in raw numeric order or
 * through reorderType, and then by name within a type. equals and hashCode both ignore the icon
 * URI and the progress flag, so a row keeps its identity while those change.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AccountTemplateListItemData
{
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_GENERIC_HEADER = 1;
	public static final int TYPE_GENERIC_NORMAL = 2;
	public static final int TYPE_BRANDED_HEADER = 3;
	public static final int TYPE_BRANDED_NORMAL = 4;
	public static final int TYPE_DYNAMIC_HEADER = 5;
	public static final int TYPE_DYNAMIC_NORMAL = 6;

	@NonNull
	public String name;
	@NonNull
	public String iconUri;
	public int type;
	public boolean showProgressIndicator;
	@Nullable
	public String templateName;

	public AccountTemplateListItemData(@NonNull String name, @NonNull String uri, @TemplateItemType int type,
									   boolean progress)
	{
		this(name, uri, type, null, progress);
	}

	public AccountTemplateListItemData(@NonNull String name, @NonNull String uri, @TemplateItemType int type,
									   @Nullable String templateName, boolean progress)
	{
		this.name = name;
		iconUri = uri;
		this.type = type;
		showProgressIndicator = progress;
		// A null template name falls back to the display name, so templateName is non-null right
		// after construction.
		this.templateName = templateName != null ? templateName : name;
	}

	public int compareTo(@NonNull AccountTemplateListItemData o, boolean reorderHeaderItems)
	{
		if (type == o.type){
			// Rows of type TYPE_GENERIC_NORMAL all tie at 0, so a stable sort keeps their incoming
			// order; other same-type rows sort by name, ignoring case.
			return type == TYPE_GENERIC_NORMAL ? 0 : name.compareToIgnoreCase(o.name);
		}

		// With reordering, a generic header (1) against a branded normal (4) gives 5 - 2 = 3, so
		// the branded row comes first; without it, 1 - 4 = -3 puts the generic row first.
		return reorderHeaderItems ? reorderType(type) - reorderType(o.type) : type - o.type;
	}

	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public boolean equals(Object o)
	{
		if (this == o){
			return true;
		}
		if (o == null || getClass() != o.getClass()){
			return false;
		}

		AccountTemplateListItemData other = (AccountTemplateListItemData) o;
		// Icon uri is not compared
		return this.type == other.type && this.name.equals(other.name) && templateName != null && templateName
				.equals(other.templateName);
	}

	/**
	 * Uses only name and type, which equals also requires to match, so equal rows get equal
	 * hashes.
	 */
	@Override
	public int hashCode()
	{
		int result = name.hashCode();
		// Icon uri is not part of the hash
		result = 31 * result + type;
		return result;
	}

	/**
	 * Remaps types so the order becomes branded header, branded normal, dynamic header, dynamic
	 * normal, generic header, generic normal; TYPE_UNKNOWN and any other value keep their own
	 * number, so unknown (0) still sorts first.
	 */
	private int reorderType(int type)
	{
		switch (type){
			case TYPE_GENERIC_HEADER: return TYPE_DYNAMIC_HEADER;
			case TYPE_GENERIC_NORMAL: return TYPE_DYNAMIC_NORMAL;
			case TYPE_BRANDED_HEADER: return TYPE_GENERIC_HEADER;
			case TYPE_BRANDED_NORMAL: return TYPE_GENERIC_NORMAL;
			case TYPE_DYNAMIC_HEADER: return TYPE_BRANDED_HEADER;
			case TYPE_DYNAMIC_NORMAL: return TYPE_BRANDED_NORMAL;
		}

		return type;
	}

	@IntDef(flag = false, value = {
			TYPE_UNKNOWN,
			TYPE_GENERIC_HEADER,
			TYPE_GENERIC_NORMAL,
			TYPE_BRANDED_HEADER,
			TYPE_BRANDED_NORMAL,
			TYPE_DYNAMIC_HEADER,
			TYPE_DYNAMIC_NORMAL
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TemplateItemType
	{
	}
}
