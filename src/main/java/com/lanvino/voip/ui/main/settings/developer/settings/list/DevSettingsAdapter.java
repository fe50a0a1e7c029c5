/*
 * Binds developer setting items from the base adapter's data provider into list rows. Each row
 * shows the setting name, its current value for non-boolean settings, its default value when one
 * exists, and a two-state toggle for boolean settings. Toggle taps do not change the item. They
 * are passed, with the row position and the setting, to the listener set through
 * setOnToggleClickListener, so the caller decides how to apply the change and refresh the data.
 */
package com.lanvino.voip.ui.main.settings.developer.settings.list;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;

public final class DevSettingsAdapter extends AbstractRecyclerAdapter<DevSettingsAdapterItem,
                                                                      DevSettingsAdapter.ViewHolder>
{
    /**
     * Callback for a tap on a boolean row's toggle. The position is the one the row was bound
     * with, and the setting tells the receiver which value to flip.
     */
    @FunctionalInterface
    public interface OnToggleClickListener
    {
        void onItemToggleClicked(final int i_listItemPosition,
                                 @NonNull final ESetting i_settingType);
    }


    /**
     * Null means toggle taps are ignored. It is read at tap time, so a listener set or cleared
     * after binding still takes effect.
     */
    @Nullable
    private OnToggleClickListener mToggleClickListener;


    public DevSettingsAdapter(final int i_listItemLayoutResId)
    {
        super(i_listItemLayoutResId);
    }

    public void setOnToggleClickListener(@Nullable final OnToggleClickListener i_listener)
    { mToggleClickListener = i_listener; }

    @Override
    public int getItemCount()
    {
        final ISimpleDataProvider<DevSettingsAdapterItem> dataProvider = getDataProvider();
        // With no data provider attached, the list has no rows.
        return ((dataProvider == null) ? 0 : dataProvider.getItemsCount());
    }


    // AbstractRecyclerAdapter

    @Override
    protected ViewHolder provideNewViewHolder(@NonNull final View i_rootHolderView,
                                              final int i_listItemType)
    { return new ViewHolder(i_rootHolderView); }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onUpdateNeeded(@NonNull final ViewHolder i_viewHolder, final int i_listItemPosition)
    {
        final ISimpleDataProvider<DevSettingsAdapterItem> dataProvider = getDataProvider();
        if (dataProvider == null) {
            // Fallback row when the provider is missing: only the name view is filled, and the
            // other three views are hidden.
            i_viewHolder.nameTextView.setText("Invalid data at position " + i_listItemPosition);
            i_viewHolder.currentValueTextView.setVisibility(View.GONE);
            i_viewHolder.defaultValueTextView.setVisibility(View.GONE);
            i_viewHolder.checkedStateView.setVisibility(View.GONE);
            return;
        }

        final DevSettingsAdapterItem listItem = dataProvider.getItemAt(i_listItemPosition);
        final ESetting settingType = listItem.getSettingType();
        // A boolean setting shows the toggle instead of a value text, and this flag chooses both
        // branches below.
        final boolean isBoolean = settingType.getType().equals(SettingType.Boolean());

        i_viewHolder.nameTextView.setText(listItem.getSettingName());

        // The angle brackets are written as HTML entities because the text is passed to setHtml
        // inside markup, so the placeholder shows literally.
        final String EMPTY_VAL_TEXT = "&lt;EMPTY&gt;";

        if (isBoolean)
            i_viewHolder.currentValueTextView.setVisibility(View.GONE);
        else {
            String curVal = listItem.getCurrentValue();
            // Whitespace-only values count as empty: "  " is shown as the placeholder, while "abc"
            // becomes "Value: abc" with the value in bold.
            if (curVal.trim().isEmpty())
                curVal = EMPTY_VAL_TEXT;

            AndroidUtils.setHtml(i_viewHolder.currentValueTextView, "Value: <b>" + curVal + "</b>");
            i_viewHolder.currentValueTextView.setVisibility(View.VISIBLE);
        }

        final String defaultValue = listItem.getDefaultValue();
        // Null means the setting has no default, so the line is hidden. An empty or blank default
        // is still shown, as the placeholder.
        if (defaultValue == null) {
            i_viewHolder.defaultValueTextView.setVisibility(View.GONE);
        } else {
            i_viewHolder.defaultValueTextView.setVisibility(View.VISIBLE);
            final String defaultValToUse = (defaultValue.trim().isEmpty() ? EMPTY_VAL_TEXT
                                                                          : defaultValue);
            AndroidUtils.setHtml(i_viewHolder.defaultValueTextView,
                                 "Default value: <i>" + defaultValToUse + "</i>");
        }

        if (isBoolean) {
            i_viewHolder.checkedStateView.setVisibility(View.VISIBLE);
            // A recycled holder keeps the listener from the row it showed before. That listener is
            // dropped before the new state is set, then a listener capturing this row's position
            // and setting is attached.
            i_viewHolder.checkedStateView.setOnClickListener(null);
            i_viewHolder.checkedStateView.setActive(listItem.isTurnedOn());
            i_viewHolder.checkedStateView.setOnClickListener(view -> {
                final OnToggleClickListener listener = mToggleClickListener;
                if (listener != null)
                    listener.onItemToggleClicked(i_listItemPosition, settingType);
            });
        } else

            i_viewHolder.checkedStateView.setVisibility(View.GONE);
    }

    @Override
    protected void onNewViewHolderReady(@NonNull final ViewHolder i_viewHolder,
                                        final int i_listItemPosition)
    {
        // nothing to do here
    }



    public final static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder
    {
        TextView nameTextView;
        TextView currentValueTextView;
        TextView defaultValueTextView;
        TwoStateImageView checkedStateView;

        ViewHolder(@NonNull final View i_rootView)
        {
            super(i_rootView);

            nameTextView = i_rootView.findViewById(R.id.developer_setting_item_name);
            currentValueTextView = i_rootView.findViewById(R.id.developer_setting_item_value);
            defaultValueTextView = i_rootView.findViewById(R.id.developer_setting_item_default_value);
            checkedStateView = i_rootView.findViewById(R.id.developer_setting_item_checkbox);
        }
    }

}
