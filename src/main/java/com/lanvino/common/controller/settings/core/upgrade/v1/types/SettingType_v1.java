package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * SettingType - is a factory class for creating SettingValue_v1 instances that represent particular setting value type.
 * Each instance of SettingType_v1 represents a single setting type. Setting types should be created by the corresponding public static methods.
 * All setting types values are cached.
 */
/**
 * Implementation note: Setting types represent settings value types.
 * All setting types that are defined as static methods in this class are pre-defined basic types. 
 * All the types are cached in order to have one and only one instance there are created for each type.
 * The constructor of SettingType_v1 is private, so types can only be created by the static methods of this class.
 * Comparison of SettingType_v1 instances:
 * Two SettingType_v1 instances are equal when their type ids are equal.
 */

public class SettingType_v1 
{
    /**
     * The map is the cache behind every factory method below. It is keyed by full type id, so each
     * distinct id maps to one instance.
     */
    private static final String TAG = "SettingType";
    /**
     * getType only finds types that an earlier factory call has already created and cached. Any
     * other id returns null.
     */
    private static Map<String, SettingType_v1> sTypes = new HashMap<String, SettingType_v1>();

    private String mName;    
    private String mBaseId;
    private Class<? extends SettingValue_v1> mBaseSettingType; 
    private SettingType_v1[] mTypeParameters;
    private boolean mIsSimpleSetting;
    private boolean mIsPrimitiveType;   // a type that cannot have more then a single value of the type 
    private Object mTag;    // Can be used to pass in some data specific to this type

    public static SettingType_v1 getType(String typeId)
    {
        return sTypes.get(typeId);
    }

    /**
     * Creates a setting type instance for Boolean setting type.
     * @return Boolean SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Boolean()
    {
        SettingType_v1 type = sTypes.get("BOOL");
        if (type == null)
        {
            type = new SettingType_v1("Boolean", "BOOL", SettingBoolean_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingBoolean_v1(this);
                }
            };
            sTypes.put("BOOL", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Integer setting type.
     * @return Integer SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Integer()
    {
        SettingType_v1 type = sTypes.get("INT");
        if (type == null)
        {
            type = new SettingType_v1("Integer", "INT", SettingInteger_v1.class, null, true, true)
            {
                public SettingValue_v1 getInstance()
                {
                    return new SettingInteger_v1(this);
                }
            };
            sTypes.put("INT", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Long setting type.
     * @return Long SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Long()
    {
        SettingType_v1 type = sTypes.get("LONG");
        if (type == null)
        {
            type = new SettingType_v1("Long", "LONG", SettingLong_v1.class, null, true, true)
            {
                public SettingValue_v1 getInstance()
                {
                    return new SettingLong_v1(this);
                }
            };
            sTypes.put("LONG", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Float setting type.
     * @return Float SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Float()
    {
        SettingType_v1 type = sTypes.get("FLOAT");
        if (type == null)
        {
            type = new SettingType_v1("Float", "FLOAT", SettingFloat_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingFloat_v1(this);
                }
            };
            sTypes.put("FLOAT", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for String setting type.
     * @return String SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 String()
    {
        SettingType_v1 type = sTypes.get("STR");
        if (type == null)
        {
            type = new SettingType_v1("String", "STR", SettingString_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingString_v1(this);
                }
            };
            sTypes.put("STR", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for EncryptedString setting type.
     * @return EncryptedString SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 EncryptedString()
    {
        SettingType_v1 type = sTypes.get("ESTR");
        if (type == null)
        {
            type = new SettingType_v1("EncryptedString", "ESTR", SettingEncryptedString_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingEncryptedString_v1(this);
                }
            };
            sTypes.put("ESTR", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Xml setting type.
     * @return Xml SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Xml()
    {
        SettingType_v1 type = sTypes.get("XML");
        if (type == null)
        {
            type = new SettingType_v1("Xml", "XML", SettingXml_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingXml_v1(this);
                }
            };
            sTypes.put("XML", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Variant setting type.
     * @return Variant SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Variant()
    {
        SettingType_v1 type = sTypes.get("VAR");
        if (type == null)
        {
            type = new SettingType_v1("Variant", "VAR", SettingVariant_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingVariant_v1(this);
                }
            };
            sTypes.put("VAR", type);
        }
        return type;
    }
    
    /**
     * Creates a setting type instance for the given enum type.
     * @return Enum SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Enum(Class<? extends java.lang.Enum<?>> enumType)
    {
        // The enum class name is part of the id, giving each enum class its own cached type. The
        // id is also passed as the base id, so getTypeId() returns it unchanged.
        String typeId = "ENUM<"+enumType.getName()+">";
        SettingType_v1 type = sTypes.get(typeId);
        if (type == null)
        {
            type = new SettingType_v1("Enum", typeId, SettingEnum_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingEnum_v1(this);
                }
            };
            // The tag is set before the type is put in the cache, so any cached Enum type already
            // carries its enum class.
            type.setTag(enumType);
            sTypes.put(typeId, type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Array setting type.
     * @param parameterType type of the array's items. Must be simple setting type.
     * @return Array SettingType (guaranteed to be the same instance per type parameter)
     */
    public static SettingType_v1 Array(final SettingType_v1 parameterType)
    {
        // Only simple types may be array elements. List, Account and Visibilities are created as
        // non-simple, so this call rejects them.
        if (!parameterType.isSimpleSetting())
        {
            String msg = "Array elements must be simple settings.";
            SettingsLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }

        // The key is built from the parameter's id, so Array(Integer()) and Array(String()) are
        // cached separately as "ARRAY<INT>" and "ARRAY<STR>". The base id stays "ARRAY", and
        // getTypeId() rebuilds the same key from it.
        String typeId = "ARRAY<"+parameterType.getTypeId()+">";
        SettingType_v1 type = sTypes.get(typeId);
        if (type == null)
        {
            type = new SettingType_v1("Array", "ARRAY", 
                    SettingArray_v1.class, new SettingType_v1[] {parameterType}, true, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingArray_v1(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Record setting type.
     * @param parameterTypes Types of the record's fields. All items must be simple setting types.
     * @return Record SettingType (guaranteed to be the same instance per type parameter)
     */
    public static SettingType_v1 Record(final SettingType_v1... parameterTypes)
    {
        StringBuilder sbTypeId = new StringBuilder(); 
        sbTypeId.append("REC<");
        for (SettingType_v1 type: parameterTypes)
        {
            if (!type.isSimpleSetting())
            {
                String msg = "Record elements must be simple settings.";
                SettingsLog.e(TAG, msg);
                throw new RuntimeException(msg);
            }
            // "REC<" is 4 characters, so a comma is added only once the first field id is in
            // place. For example, Record(Integer(), String()) gives "REC<INT,STR>".
            if (sbTypeId.length() > 4)
                sbTypeId.append(",");
            sbTypeId.append(type.getTypeId());
        }
        sbTypeId.append(">");

        // This key must match getTypeId() of the new instance ("REC" plus its parameters).
        // Otherwise getType(type.getTypeId()) would not find the cached type.
        String typeId = sbTypeId.toString(); 
        SettingType_v1 type = sTypes.get(typeId);
        if (type == null)
        {
            type = new SettingType_v1("Record", "REC", 
                    SettingRecord_v1.class, parameterTypes, true, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingRecord_v1(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    /**
     * Creates a setting type instance for KeyValuePair setting type.
     * @param keyType Type of the key. Must be simple setting type.
     * @param valueType Type of the value. Must be simple setting type.
     * @return KeyValuePair SettingType (guaranteed to be the same instance per type parameter)
     */
    public static SettingType_v1 KeyValuePair(final SettingType_v1 keyType, final SettingType_v1 valueType)
    {
        if (!keyType.isSimpleSetting() || !valueType.isSimpleSetting())
        {
            String msg = "Key and value types must be simple settings.";
            SettingsLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }

        // The key holds both parameter ids in order, so KeyValuePair(Integer(), String())
        // ("KVP<INT,STR>") and KeyValuePair(String(), Integer()) are different types.
        String typeId = "KVP<"+keyType.getTypeId()+","+valueType.getTypeId()+">";
        SettingType_v1 type = sTypes.get(typeId);
        if (type == null)
        {
            type = new SettingType_v1("KeyValuePair", "KVP", 
                    SettingKeyValuePair_v1.class, new SettingType_v1[] {keyType, valueType}, true, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingKeyValuePair_v1(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for List setting type.
     * @param parameterType type of the list's items. Must be simple setting type.
     * @return List SettingType (guaranteed to be the same instance per type parameter)
     */
    public static SettingType_v1 List(final SettingType_v1 parameterType)
    {
        if (!parameterType.isSimpleSetting())
        {
            String msg = "List elements must be simple settings.";
            SettingsLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }

        String typeId = "LIST<"+parameterType.getTypeId()+">";
        SettingType_v1 type = sTypes.get(typeId);
        if (type == null)
        {
            // Lists are marked non-simple, so a list type cannot be an element of an Array,
            // Record, KeyValuePair or another List.
            type = new SettingType_v1("List", "LIST", 
                    SettingList_v1.class, new SettingType_v1[] {parameterType}, false, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingList_v1(this);
                }
            };
            sTypes.put(typeId, type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Container setting type.
     * @return Container SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Container()
    {
        SettingType_v1 type = sTypes.get("CONT");
        if (type == null)
        {
            type = new SettingType_v1("Container", "CONT", 
                    SettingContainer_v1.class, null, true, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingContainer_v1(this);
                }
            };
            sTypes.put("CONT", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Account setting type.
     * @return Account SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Account()
    {
        SettingType_v1 type = sTypes.get("ACC");
        if (type == null)
        {
            type = new SettingType_v1("Account", "ACC", 
                    SettingAccount_v1.class, null, false, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingAccount_v1(this);
                }
            };
            sTypes.put("ACC", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for Visibilities setting type.
     * @return Visibilities SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 Visibilities()
    {
        SettingType_v1 type = sTypes.get("VIS");
        if (type == null)
        {
            type = new SettingType_v1("Visibilities", "VIS", 
                    SettingVisibilities_v1.class, null, false, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingVisibilities_v1(this);
                }
            };
            sTypes.put("VIS", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for AccountTemplate setting type.
     * @return AccountTemplate SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 AccTemplate()
    {
        SettingType_v1 type = sTypes.get("AT");
        if (type == null)
        {
            type = new SettingType_v1("AccountTemplate", "AT", 
                    SettingAccTemplate_v1.class, null, true, false)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingAccTemplate_v1(this);
                }
            };
            sTypes.put("AT", type);
        }
        return type;
    }

    /**
     * Creates a setting type instance for AnnotatedClass setting type.
     * @param annotatedClass Annotated SettingClass.
     * @return AnnotatedClass SettingType (guaranteed to be the same instance per type)
     */
    public static SettingType_v1 AnnotatedClass(final Class<?> annotatedClass)
    {
        // As with Enum, the full id is used as the base id, so getTypeId() returns "ACLASS<class
        // name>" without parameters.
        String typeId = "ACLASS<"+annotatedClass.getName()+">";
        SettingType_v1 type = sTypes.get(typeId);
        if (type == null)
        {
            type = new SettingType_v1("AnnotatedClass", typeId, SettingAnnotatedClass_v1.class, null, true, true)
            {
                @Override
                public SettingValue_v1 getInstance()
                {
                    return new SettingAnnotatedClass_v1(this);
                }
            };
            // The annotated class is stored as the tag before caching, so cached instances always
            // have it.
            type.setTag(annotatedClass);
            sTypes.put(typeId, type);
        }
        return type;
    }
    
    /**
     * Maps an old type to the current registry by type id, so the ids of the two registries must
     * match. The result is whatever SettingType.getType returns for that id.
     */
    public static SettingType newType(SettingType_v1 oldType)
    {
        return SettingType.getType(oldType.getTypeId());
    }
    
    /**
     * Private, so instances come only from the factory methods. Each factory call creates an
     * anonymous subclass that overrides getInstance.
     */
    private SettingType_v1(String name, String baseId, Class<? extends SettingValue_v1> baseSettingType, 
            SettingType_v1[] typeParameters, boolean isSimpleSetting, boolean isPrimitive)
    {
        mName = name; 
        mBaseId = baseId;
        mBaseSettingType = baseSettingType;
        mTypeParameters = typeParameters;
        mIsSimpleSetting = isSimpleSetting;
        mIsPrimitiveType = isPrimitive;
        mTag = null;
    }
    
    public String getName()
    {
        return mName; 
    }
    
    public String getBaseId()
    {
        return mBaseId;
    }
    
    /**
     * Returns the type full type name including parameter if any.
     * This name can be used to get the same type after getType(fullTypeName).
     * @return full type name including parameter type if any
     */
    public String getTypeId()
    {
        // Covers both non-parameterized types (null) and a Record created with no fields.
        if (mTypeParameters == null || mTypeParameters.length == 0)
            return mBaseId;
        
        String params = "";
        for (int i=0; i<mTypeParameters.length; i++)
        {
            if (!params.equals(""))
                params += ",";
            params += mTypeParameters[i].getTypeId();
        }

        return mBaseId+"<"+params+">";  
    }
    
    public Class<? extends SettingValue_v1> getBaseSettingType()
    {
        return mBaseSettingType;
    }
    
    public SettingType_v1[] getTypeParameters()
    {
        return mTypeParameters;
    }

    public boolean isSimpleSetting()
    {
        return mIsSimpleSetting;
    }
    
    public boolean isPrimitiveType()
    {
        return mIsPrimitiveType;
    }
    
    public Object getTag()
    {
        return mTag;
    }
    
    public void setTag(Object obj)
    {
        mTag = obj;
    }

    // The following serves as a factory for creating the corresponding SettingValue_v1 instance
    /**
     * Create a setting value instance of the corresponding setting value type.
     * Each call creates a new instance of the corresponding setting value type.
     * @return new instance of SettingValue_v1 for this setting type.
     */
    public SettingValue_v1 getInstance()
    {
        try
        {
            Constructor<? extends SettingValue_v1> constructor = 
                mBaseSettingType.getConstructor(new Class[] {SettingType_v1.class});
            return constructor.newInstance(this);
        }
        catch (SecurityException ex)
        {
            SettingsLog.e(TAG, "Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
        catch (InvocationTargetException ex)
        {
            SettingsLog.e(TAG, "Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
        catch (IllegalAccessException ex)
        {
            SettingsLog.e(TAG, "Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
        catch (NoSuchMethodException ex)
        {
            SettingsLog.e(TAG, "Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
        catch (IllegalArgumentException ex)
        {
            SettingsLog.e(TAG, "Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
        catch (InstantiationException ex)
        {
            SettingsLog.e(TAG, "Exception happened while  creating instance of setting type "+mName+": "+ex);
            throw new RuntimeException("Error creating instance of setting type: "+mName);
        }
 
    }

    /**
     * Uses type-id equality, not identity, so any value whose type has the same id matches.
     */
    public boolean isInstance(SettingValue_v1 val)
    {
        return this.equals(val.getType());
    }
    
    /**
     * Two types are equal when their full ids are equal, which includes their parameters.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SettingType_v1))
            return false;
        
        return getTypeId().equals(((SettingType_v1)obj).getTypeId());
    }
}
