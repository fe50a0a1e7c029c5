/*
 * getType parses a stored id back into a type. Plain ids map directly, while ENUM and ACLASS ids
 * load their class by name. ARRAY, KVP and EMAP ids recurse into their parameter ids. All factory
 * methods go through cached, which keeps exactly one instance per id.
 */
package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The value type of a setting. Each type has a type id ("BOOL", "ARRAY&lt;STR&gt;",
 * "EMAP&lt;ENUM&lt;cls&gt;,INT&gt;" ...) that is stored with its values, and creates empty values of
 * itself through getInstance. Types are cached: one instance per type id.
 */
public abstract class SettingType
{
    private static final String TAG = "SettingType";

    public enum EBaseType { BOOL, INT, LONG, FLOAT, STR, ESTR, VAR, ENUM, ACLASS, JSON, ARRAY, KVP, EMAP, ACC }

    private static final Map<String, SettingType> sTypes = new HashMap<>();
    /**
     * Gives each base type the name returned by getName.
     */
    private static final Map<EBaseType, String> NAMES = new HashMap<>();

    static
    {
        // The array is read by ordinal, so it needs one entry per EBaseType in the same order. A
        // constant without an entry makes the static initializer throw.
        String[] names = {"Boolean", "Integer", "Long", "Float", "String", "EncryptedString", "Variant", "Enum",
                "AnnotatedClass", "Json", "Array", "KeyValuePair", "EnumMap", "Account"};
        for (EBaseType base : EBaseType.values()) NAMES.put(base, names[base.ordinal()]);
    }

    private final EBaseType mBaseType;
    private final String mTypeId;
    private final SettingType[] mTypeParameters;
    /**
     * Null for base types that take no class.
     */
    private final Class<?> mTag;

    /**
     * Private, so only the anonymous subclass in cached creates types, which keeps the
     * one-instance-per-id rule.
     */
    private SettingType(EBaseType baseType, String typeId, SettingType[] typeParameters, Class<?> tag)
    {
        mBaseType = baseType;
        mTypeId = typeId;
        mTypeParameters = typeParameters;
        mTag = tag;
    }

    public abstract AbstractSettingValue getInstance();

    public EBaseType getBaseType() { return mBaseType; }

    /** The type's name without parameters ("Boolean", "Array" ...). */
    public String getName() { return NAMES.get(mBaseType); }

    public String getTypeId() { return mTypeId; }

    public SettingType[] getSettingTypeParameters() { return mTypeParameters; }

    /** The enum class of an ENUM type, the class of an ACLASS type, the key enum of an EMAP type. */
    public Class<?> getTag() { return mTag; }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashing use the type id alone.
        return obj instanceof SettingType && mTypeId.equals(((SettingType) obj).mTypeId);
    }

    @Override
    public int hashCode() { return mTypeId.hashCode(); }

    @Override
    public String toString() { return mTypeId; }

    private interface Factory { AbstractSettingValue create(SettingType type); }

    /**
     * Synchronized on the class, like the lookup in getType, so two threads cannot register two
     * types for one id. When an id is already cached, the base, parameters, tag and factory given
     * are ignored.
     */
    private static synchronized SettingType cached(EBaseType base, String typeId, SettingType[] params, Class<?> tag, final Factory factory)
    {
        SettingType type = sTypes.get(typeId);
        if (type == null)
        {
            type = new SettingType(base, typeId, params, tag)
            {
                @Override
                public AbstractSettingValue getInstance()
                {
                    // Every call makes a new value object of this type.
                    return factory.create(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    public static SettingType Boolean() { return cached(EBaseType.BOOL, "BOOL", null, null, SettingBoolean::new); }
    public static SettingType Integer() { return cached(EBaseType.INT, "INT", null, null, SettingInteger::new); }
    public static SettingType Long() { return cached(EBaseType.LONG, "LONG", null, null, SettingLong::new); }
    public static SettingType Float() { return cached(EBaseType.FLOAT, "FLOAT", null, null, SettingFloat::new); }
    public static SettingType String() { return cached(EBaseType.STR, "STR", null, null, SettingString::new); }
    public static SettingType EncryptedString() { return cached(EBaseType.ESTR, "ESTR", null, null, SettingEncryptedString::new); }
    public static SettingType Variant() { return cached(EBaseType.VAR, "VAR", null, null, SettingVariant::new); }
    public static SettingType Json() { return cached(EBaseType.JSON, "JSON", null, null, SettingJson::new); }
    public static SettingType Account() { return cached(EBaseType.ACC, "ACC", null, null, SettingAccount::new); }

    public static SettingType Enum(Class<? extends java.lang.Enum<?>> enumType)
    {
        // The id embeds the full class name, so getType can load the class again with
        // Class.forName.
        return cached(EBaseType.ENUM, "ENUM<" + enumType.getName() + ">", null, enumType, SettingEnum::new);
    }

    public static SettingType AnnotatedClass(Class<?> cls)
    {
        return cached(EBaseType.ACLASS, "ACLASS<" + cls.getName() + ">", null, cls, SettingAnnotatedClass::new);
    }

    public static SettingType Array(SettingType elementType)
    {
        // Ids nest, e.g. an array of arrays of integers has the id ARRAY<ARRAY<INT>>.
        return cached(EBaseType.ARRAY, "ARRAY<" + elementType.getTypeId() + ">", new SettingType[]{elementType}, null, SettingArray::new);
    }

    public static SettingType KeyValuePair(SettingType keyType, SettingType valueType)
    {
        return cached(EBaseType.KVP, "KVP<" + keyType.getTypeId() + "," + valueType.getTypeId() + ">",
                new SettingType[]{keyType, valueType}, null, SettingKeyValuePair::new);
    }

    public static SettingType EnumMap(Class<? extends java.lang.Enum<?>> keyType, SettingType valueType)
    {
        // The key is always an ENUM type, and the key class is also kept as the tag for
        // SettingEnumMap.
        SettingType key = Enum(keyType);
        return cached(EBaseType.EMAP, "EMAP<" + key.getTypeId() + "," + valueType.getTypeId() + ">",
                new SettingType[]{key, valueType}, keyType, SettingEnumMap::new);
    }

    /**
     * Finds the type of a type id, creating it when it was not made yet. Returns null for an id
     * that names no type (or a class that does not exist in this app).
     */
    @SuppressWarnings("unchecked")
    public static SettingType getType(String typeId)
    {
        // Only the cache lookup holds the lock. Parsing runs outside it, and any type it builds is
        // registered through cached, which locks again.
        synchronized (SettingType.class)
        {
            SettingType type = sTypes.get(typeId);
            if (type != null) return type;
        }
        try
        {
            // For example, "KVP<STR,ARRAY<INT>>" gives open 3, base "KVP" and inner
            // "STR,ARRAY<INT>", cut at the last '>'.
            int open = typeId.indexOf('<');
            String base = open < 0 ? typeId : typeId.substring(0, open);
            String inner = open < 0 ? null : typeId.substring(open + 1, typeId.lastIndexOf('>'));
            switch (base)
            {
                case "BOOL": return Boolean();
                case "INT": return Integer();
                case "LONG": return Long();
                case "FLOAT": return Float();
                case "STR": return String();
                case "ESTR": return EncryptedString();
                case "VAR": return Variant();
                case "JSON": return Json();
                case "ACC": return Account();
                // A class that cannot be loaded throws ClassNotFoundException and lands in the
                // catch.
                case "ENUM": return Enum((Class<? extends java.lang.Enum<?>>) Class.forName(inner));
                case "ACLASS": return AnnotatedClass(Class.forName(inner));
                case "ARRAY":
                {
                    // Element ids resolve recursively, so an unknown element makes the whole id
                    // resolve to null.
                    SettingType element = getType(inner);
                    return element == null ? null : Array(element);
                }
                case "KVP":
                case "EMAP":
                {
                    List<String> params = splitParameters(inner);
                    SettingType key = getType(params.get(0));
                    // An id with fewer than two parameters throws IndexOutOfBoundsException here,
                    // which the catch turns into null.
                    SettingType value = getType(params.get(1));
                    if (key == null || value == null) return null;
                    if (base.equals("KVP")) return KeyValuePair(key, value);
                    // EMAP rebuilds from the key type's tag, so the key parameter must itself
                    // resolve to an ENUM type.
                    return EnumMap((Class<? extends java.lang.Enum<?>>) key.getTag(), value);
                }
                default:
                    return null;
            }
        }
        catch (ClassNotFoundException | RuntimeException ex)
        {
            // Malformed ids also end here, e.g. a '<' with no closing '>' makes substring throw.
            SettingsLog.w(TAG, "getType - unknown type id: " + typeId + " (" + ex + ")");
            return null;
        }
    }

    /** Splits "A,B" at the top-level comma, skipping commas inside &lt;&gt;. */
    private static List<String> splitParameters(String s)
    {
        List<String> result = new ArrayList<>();
        // depth counts open '<' brackets, so only commas at depth 0 split.
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0)
            {
                // For example, "ENUM<a>,EMAP<ENUM<b>,INT>" splits only at the first comma, giving
                // "ENUM<a>" and "EMAP<ENUM<b>,INT>".
                result.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The last piece follows no comma and is added after the loop, so input without a
        // top-level comma yields one entry.
        result.add(s.substring(start));
        return result;
    }
}
