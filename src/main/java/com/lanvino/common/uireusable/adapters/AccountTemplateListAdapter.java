/*
 * Lists account templates mixed with section headers in one RecyclerView. getItemViewType maps the
 * three header item types to view type 1 and everything else to 0. provideNewViewHolder turns
 * those types into header or template holders, and onUpdateNeeded binds by checking which holder
 * class it received. Template icons come from two bundled drawables or from a URI loaded through
 * Glide. Headers show a title and a brand-tinted progress bar whose visibility follows the item.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.glide.GlideApp;
import com.lanvino.common.uiframework.branding.ProgressBarCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData;
import com.lanvino.common.util.Log;
import com.bumptech.glide.Glide;

public class AccountTemplateListAdapter extends AbstractRecyclerAdapter<AccountTemplateListItemData, AbstractRecyclerAdapter.AbstractViewHolder> {

    /**
     * Kept only to pass to each new header holder for its progress bar tint.
     */
    private ISettingsReader<ESetting> mSettings;

    private static final String TAG = "AccountTemplateListAdapter";

    protected static class TemplateViewHolder extends AbstractViewHolder {
        public ImageView icon;
        public TextView name;

        TemplateViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.account_template_item_icon);
            name = (TextView) v.findViewById(R.id.account_template_item_name);
        }
    }

    /**
     * Headers are display-only: they report no divider and accept neither clicks nor long clicks.
     */
    protected static class HeaderViewHolder extends AbstractViewHolder {
        public ProgressBar progressBar;
        public TextView title;

        HeaderViewHolder(View v, ISettingsReader<ESetting> settings) {
            super(v);
            title = (TextView) v.findViewById(R.id.account_template_header_title);
            progressBar = (ProgressBar) v.findViewById(R.id.account_template_header_progress);

            // The progress bar is tinted once, when the holder is built, from the ColorBrandTint
            // setting string.
            final int color = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint));
            ProgressBarCustomizer.colorize(progressBar, color);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public boolean isLongClickable() {
            return false;
        }
    }

    public AccountTemplateListAdapter(@NonNull int[] layoutIds, ISettingsReader<ESetting> settings) {
        super(layoutIds);
        mSettings = settings;
    }

    @Override
    protected AbstractViewHolder provideNewViewHolder(View view, int itemViewType) {
        // getItemViewType only produces 0 and 1, so any other value reaching this switch throws.
        switch (itemViewType) {
            case 0:
                return new TemplateViewHolder(view);
            case 1:
                return new HeaderViewHolder(view, mSettings);
        }
        throw new RuntimeException("Unknown viewType " + itemViewType);
    }

    /**
     * Nothing extra is prepared for new holders; headers tint themselves in their constructor.
     */
    @Override
    protected void onNewViewHolderReady(AbstractViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(AbstractViewHolder abstractViewHolder, int position) {
        // Logs the error and leaves the row as it was when no provider is set.
        if (getDataProvider() == null) {
            Log.e(TAG, "Data provider is null!");
            return;
        }
        final AccountTemplateListItemData itemAt = getDataProvider().getItemAt(position);
        if (abstractViewHolder instanceof TemplateViewHolder) {
            TemplateViewHolder holder = (TemplateViewHolder)abstractViewHolder;

            // A switch on a String needs a non-null iconUri; a null value throws
            // NullPointerException. The two known keys load bundled drawables, and any other value
            // is treated as a loadable URI.
            switch (itemAt.iconUri) {
                case "account_template_generic_xmpp":
                    // bundled image for XMPP templates
                    Glide.with(holder.icon.getContext())
                            .load(R.drawable.account_template_generic_xmpp)
                            .into(holder.icon);
                    break;
                case "account_template_generic":
                    // bundled generic template image
                    Glide.with(holder.icon.getContext())
                            .load(R.drawable.account_template_generic)
                            .into(holder.icon);
                    break;
                default:
                    // Remote icons use the GlideApp builder with a loading placeholder, so the row
                    // shows an image while the URI is fetched.
                    GlideApp.with(holder.icon.getContext())
                            .load(itemAt.iconUri)
                            .placeholder(R.drawable.account_template_loading)
                            .into(holder.icon);
                    break;
            }
            holder.name.setText(itemAt.name);
        } else if (abstractViewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder)abstractViewHolder;
            holder.title.setText(itemAt.name);
            // GONE collapses the progress bar's space whenever the item doesn't ask for a progress
            // indicator.
            holder.progressBar.setVisibility(itemAt.showProgressIndicator ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no provider, every row is reported as a template row (0) after the error is logged.
        if (getDataProvider() == null) {
            Log.e(TAG, "Data provider is null!");
            return 0;
        }
        // 0 - TemplateViewHolder
        // 1 - HeaderViewHolder
        int type = getDataProvider().getItemAt(position).type;
        // For example, an item of TYPE_BRANDED_HEADER returns 1 and gets a HeaderViewHolder, while
        // any type outside the three header constants returns 0 and gets a TemplateViewHolder.
        if (type == AccountTemplateListItemData.TYPE_GENERIC_HEADER
                || type == AccountTemplateListItemData.TYPE_BRANDED_HEADER
                || type == AccountTemplateListItemData.TYPE_DYNAMIC_HEADER) {
            return 1;
        } else {
            return 0;
        }
    }
}
