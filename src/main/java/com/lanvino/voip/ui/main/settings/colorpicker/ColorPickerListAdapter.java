/*
 * Shows each BriaColor from the adapter's data provider as a list row with its name and a swatch
 * tinted in that color; the base adapter inflates color_picker_list_item, asks
 * provideNewViewHolder for a holder, and calls onUpdateNeeded to fill it for each position.
 */
package com.lanvino.voip.ui.main.settings.colorpicker;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

public class ColorPickerListAdapter extends AbstractRecyclerAdapter<BriaColor, ColorPickerListAdapter.ViewHolder> {

    ColorPickerListAdapter() {
        super(R.layout.color_picker_list_item);
    }

    @Override
    protected ColorPickerListAdapter.ViewHolder provideNewViewHolder(View v, int viewType) {
        return new ViewHolder(v);
    }

    /**
     * No per-holder setup is needed, because all binding happens in onUpdateNeeded.
     */
    @Override
    protected void onNewViewHolderReady(ColorPickerListAdapter.ViewHolder holder, int position) {
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        BriaColor item = mDataProvider.getItemAt(position);
        holder.name.setText( item.getName() );
        // SRC_ATOP paints the color from getFullAlphaValue only over the drawable's visible
        // pixels, so the swatch keeps its shape.
        holder.color.getDrawable().setColorFilter(item.getFullAlphaValue(), PorterDuff.Mode.SRC_ATOP);
    }

    static class ViewHolder extends AbstractViewHolder {

        public TextView name;
        public ImageView color;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.color_picker_list_item_name);
            color = v.findViewById(R.id.color_picker_list_item_color);
        }
    }
}
