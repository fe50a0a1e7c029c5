/*
 * Setting value holding an array of element values, all of the element type named by the type's
 * first parameter. assign builds the elements from any collection or array, convert turns them
 * back into a List of Java values, and the JSON form is an array with null for empty elements.
 */
package com.lanvino.common.controller.settings.core.types;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An array of values of one element type; read back as a List of the element's Java values. */
public class SettingArray extends AbstractSettingValue<AbstractSettingValue[]>
{
    public SettingArray(SettingType type)
    {
        super(type);
    }

    public SettingType getElementType() { return mType.getSettingTypeParameters()[0]; }

    public void setElements(AbstractSettingValue[] elements) { mValue = elements; }

    public AbstractSettingValue[] getElements() { return mValue; }

    @Override
    public void assign(Object value)
    {
        if (value == null) { mValue = null; return; }
        // Shares the other value's element array rather than copying it.
        if (value instanceof SettingArray) { mValue = ((SettingArray) value).mValue; return; }
        List<Object> items = new ArrayList<>();
        // Lists, sets and arrays, primitive arrays included through reflection, become the item
        // list in order.
        if (value instanceof Collection) items.addAll((Collection<?>) value);
        else if (value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
        else throw new IllegalArgumentException("Can not assign " + value.getClass().getName() + " to " + mType.getTypeId());
        AbstractSettingValue[] elements = new AbstractSettingValue[items.size()];
        for (int i = 0; i < elements.length; i++)
        {
            elements[i] = getElementType().getInstance();
            // Each item goes through the element type's assign, so one mismatched item throws
            // before mValue is replaced and the current value stays.
            elements[i].assign(items.get(i));
        }
        mValue = elements;
    }

    @Override
    public Object convert(Object toExisting, Type... typeParams)
    {
        List<Object> result = new ArrayList<>();
        // typeParams pass through to each element; a null array gives an empty list, never null.
        if (mValue != null) for (AbstractSettingValue element : mValue) result.add(element.convert(null, typeParams));
        return result;
    }

    @Override
    protected JsonElement toJson()
    {
        JsonArray array = new JsonArray();
        // Elements with null values are written as JSON null.
        for (AbstractSettingValue element : mValue) array.add(element.getValue() == null ? null : element.toJson());
        return array;
    }

    @Override
    protected void fromJson(JsonElement json)
    {
        JsonArray array = json.getAsJsonArray();
        mValue = new AbstractSettingValue[array.size()];
        for (int i = 0; i < mValue.length; i++)
        {
            mValue[i] = getElementType().getInstance();
            // JSON null entries stay as empty element values, so the length is kept.
            if (!array.get(i).isJsonNull()) mValue[i].fromJson(array.get(i));
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Elements are joined with a comma and space, e.g. "1, 2, 3"; a null array gives the empty
        // string.
        if (mValue != null) for (AbstractSettingValue element : mValue) sb.append(sb.length() > 0 ? ", " : "").append(element);
        return sb.toString();
    }
}
