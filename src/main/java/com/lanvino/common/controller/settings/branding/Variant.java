/*
 * Tagged union of a string, an int or a boolean: each set replaces the type, and every getter
 * converts from whatever is held, so any value can be read as any of the three kinds. Equality and
 * hashing go by the type together with the text form.
 */
package com.lanvino.common.controller.settings.branding;

/** A value that holds a string, an int, a boolean or nothing (eInvalid). */
public class Variant
{
    public enum EVariantType { eInvalid, eString, eInt, eBoolean }

    /**
     * Only mType says which field counts; the other fields keep stale data from earlier sets.
     */
    private EVariantType mType = EVariantType.eInvalid;
    private String mString;
    private int mInt;
    private boolean mBoolean;

    public Variant() {}

    public Variant(String value) { set(value); }

    public Variant(int value) { set(value); }

    public Variant(Variant other) { set(other); }

    public EVariantType getType() { return mType; }

    public void set(String value)
    {
        mType = EVariantType.eString;
        mString = value;
    }

    public void set(int value)
    {
        mType = EVariantType.eInt;
        mInt = value;
    }

    public void set(boolean value)
    {
        mType = EVariantType.eBoolean;
        mBoolean = value;
    }

    public void set(Variant other)
    {
        // Copies every field, stale ones included, so the copy reads and compares exactly like
        // other.
        mType = other.mType;
        mString = other.mString;
        mInt = other.mInt;
        mBoolean = other.mBoolean;
    }

    /** Sets a value of the given type from its text form. */
    public void set(EVariantType type, String text)
    {
        switch (type)
        {
            case eString: set(text); break;
            // Text that is not a decimal int throws NumberFormatException before set runs, so the
            // held value stays unchanged.
            case eInt: set(Integer.parseInt(text)); break;
            // parseBoolean never throws: only "true" in any case gives true, anything else gives
            // false.
            case eBoolean: set(Boolean.parseBoolean(text)); break;
            // eInvalid or any other type marks the value empty; the old fields stay but are no
            // longer read.
            default: mType = EVariantType.eInvalid;
        }
    }

    public String getString()
    {
        switch (mType)
        {
            case eString: return mString;
            case eInt: return String.valueOf(mInt);
            case eBoolean: return String.valueOf(mBoolean);
            // An empty value reads as the empty string, which hashCode and equals rely on.
            default: return "";
        }
    }

    public int getInt()
    {
        switch (mType)
        {
            case eInt: return mInt;
            case eBoolean: return mBoolean ? 1 : 0;
            // A string that is not an int throws NumberFormatException; e.g. "42" gives 42, "abc"
            // throws.
            case eString: return Integer.parseInt(mString);
            default: return 0;
        }
    }

    public boolean getBoolean()
    {
        switch (mType)
        {
            case eBoolean: return mBoolean;
            // Any non-zero int is true, e.g. 5 and -1 both give true.
            case eInt: return mInt != 0;
            case eString: return Boolean.parseBoolean(mString);
            default: return false;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Variant)) return false;
        Variant that = (Variant) obj;
        // Two empty values are equal; otherwise the type must match too, so int 1 and string "1"
        // differ.
        return mType == that.mType && (mType == EVariantType.eInvalid || getString().equals(that.getString()));
    }

    @Override
    public int hashCode() { return mType.hashCode() * 31 + getString().hashCode(); }

    @Override
    public String toString() { return getString(); }
}
