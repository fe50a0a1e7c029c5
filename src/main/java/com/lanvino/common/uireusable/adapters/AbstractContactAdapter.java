/*
 * Shared base for multi-select contact rows that holds the row views and the resources subclasses
 * need to render them. The constructor decodes the brand tint from settings into a highlight color
 * and a reusable foreground span, and stores the drawable from createCheckMark. It also hooks a
 * scroll listener on the given RecyclerView that pauses Glide requests during flings and resumes
 * them while dragging or idle. Subclasses supply the data type and the binding; this class only
 * creates holders and forces single-line names on older API levels.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.bumptech.glide.Glide;

import io.reactivex.disposables.Disposable;

public abstract class AbstractContactAdapter<DataType extends IdentifiableDataItem> extends AbstractMultiSelectRecyclerAdapter<DataType, AbstractContactAdapter.ContactViewHolder> {

    /**
     * One span and one builder per adapter, created in the constructor, let subclasses highlight
     * text without allocating on every bind.
     */
    protected ForegroundColorSpan mForegroundColorSpan;
    protected SpannableStringBuilder mSpannableStringBuilderBuffer;

    protected final int mHighlightColor;
    protected final Drawable mCheckMark;

    /**
     * View type constants, numbered in the same order as the standard and multi-window layouts
     * handed to the base constructor.
     */
    protected static final int STANDARD_VIEW = 0;
    protected static final int MULTI_WINDOW_VIEW = 1;

    public static class ContactViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public ImageView itemAdditionalIcon;
        public ImageView itemCommunityIcon;
        public ImageView itemPhoto;

        public TextView itemName1;
        public TextView itemName2;
        public TextView itemAdditionalNote;

        public Disposable presenceIconDisposable;

        /**
         * Each lookup expects its id in the inflated layout; an id that is absent leaves the
         * matching field null.
         */
        ContactViewHolder(View v) {
            super(v);
            itemAdditionalIcon = (ImageView) v.findViewById(R.id.person_list_item_relative_presence);
            itemCommunityIcon = (ImageView) v.findViewById(R.id.person_list_community_icon);
            itemPhoto = (ImageView) v.findViewById(R.id.person_list_item_relative_avatar);
            itemName1 = (TextView) v.findViewById(R.id.person_list_item_relative_first_name);
            itemName2 = (TextView) v.findViewById(R.id.person_list_item_relative_last_name);
            itemAdditionalNote = (TextView) v.findViewById(R.id.person_list_item_relative_last_presence_note);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }

    public AbstractContactAdapter(RecyclerView parentRecyclerView, ISimpleDataProvider<DataType> dataProvider) {
        super(dataProvider, R.layout.person_list_item_relative, R.layout.person_list_item_multiwindow);
        mSpannableStringBuilderBuffer = new SpannableStringBuilder();

        // The brand tint setting is a string, decoded to an int color once here; later changes to
        // the setting don't reach an existing adapter.
        mHighlightColor = Coloring.decodeColor(Settings.get(parentRecyclerView.getContext()).getStr(ESetting.ColorBrandTint));
        mForegroundColorSpan = new ForegroundColorSpan(mHighlightColor);

        // createCheckMark runs inside the constructor, so the drawable exists before any holder is
        // bound.
        mCheckMark = createCheckMark();

        parentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                try {
                    super.onScrollStateChanged(recyclerView, newState);

                    // RecyclerView has three scroll states, so the default branch handles settling
                    // (a fling). Loads pause there so fast scrolling doesn't start images for rows
                    // flying past. Dragging and idle both resume, so a slow finger scroll still
                    // loads images.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                        case RecyclerView.SCROLL_STATE_IDLE:
                            Glide.with(recyclerView.getContext())
                                    .resumeRequests();
                            break;
                        default:
                            Glide.with(recyclerView.getContext()).pauseRequests();
                            break;
                    }
                } catch (IllegalArgumentException e)
                {
                    // Glide.with throws IllegalArgumentException for a context it cannot use, such
                    // as a destroyed activity. Catching it here keeps the scroll callback from
                    // crashing and only prints the trace.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected ContactViewHolder provideNewViewHolder(View view, int itemViewType) {
        return new ContactViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ContactViewHolder holder, int viewType) {
        // force single-line names on API 22 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.itemName1.setSingleLine();
            holder.itemName2.setSingleLine();
        }
    }
}
