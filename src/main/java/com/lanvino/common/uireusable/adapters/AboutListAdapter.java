/*
 * Binds a list of AboutText items into single TextView rows. Each holder gets the constructor's
 * text color once, when it is created. Each bind then picks the text style by row position and the
 * text source by whether the item carries a spanned value.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;

public class AboutListAdapter extends AbstractRecyclerAdapter<AboutText, AboutListAdapter.ViewHolder> {
    /**
     * The constructor always overwrites this field, so holders never receive the black
     * initializer.
     */
    private int mAboutTextColor = Color.BLACK;

    public static class ViewHolder extends AbstractViewHolder {
        public TextView textView;

        protected ViewHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.about_item_id);
            // Clears the backgrounds of the root and of its first child. The cast requires the
            // item layout's root to be a ViewGroup with at least one child.
            v.setBackgroundColor(Color.TRANSPARENT);
            ((ViewGroup) v).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }

    public AboutListAdapter(int listItemLayoutId, int textColor) {
        super(listItemLayoutId);
        mAboutTextColor = textColor;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int itemViewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
        // The color is applied once per new holder, not on every bind, so it stays the same for
        // the life of the adapter.
        holder.textView.setTextColor(mAboutTextColor);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        // Row 0 gets bold text at text_size_crazy and every other row gets normal text at
        // text_size_ultra. Both branches set both values because a recycled holder keeps whatever
        // its last bind left.
        if (position == 0) {
            holder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textView.getContext().getResources().getDimension(R.dimen.text_size_crazy));
        } else {
            holder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.textView.getContext().getResources().getDimension(R.dimen.text_size_ultra));
        }

        // Rows with plain text are disabled and rows with a spanned value are enabled, so the
        // enabled state always matches which field is shown.
        if (mDataProvider.getItemAt(position).spanned == null) {
            holder.textView.setText(mDataProvider.getItemAt(position).text);
            holder.textView.setEnabled(false);
        } else {
            holder.textView.setEnabled(true);
            holder.textView.setText(mDataProvider.getItemAt(position).spanned);
        }
    }
}
