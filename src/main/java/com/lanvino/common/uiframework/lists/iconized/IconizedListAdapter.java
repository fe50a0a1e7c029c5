/*
 * Binds IconizedListItem rows into the multi-select recycler list, using one item layout for every
 * row. The four setters store options that are read later: show-icons and padding in
 * onNewViewHolderReady, colored-icons and icon color in onUpdateNeeded. Set them before the list
 * creates or binds holders. Each bind paints the row background for its selection state, then sets
 * the text, the left and right icons and an optional tint. Last, it resets and refills the badge,
 * because holders are reused between rows.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

public class IconizedListAdapter extends AbstractMultiSelectRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder> {

  private boolean mUseColoredIcons;

  private boolean mShowIcons;
  private int mIconColor;
  private int mIconPadding;

  public IconizedListAdapter() {
    super(R.layout.iconized_list_item);
  }

  public void setUseColoredIcons(boolean useColoredIcons) {
    mUseColoredIcons = useColoredIcons;
  }

  public void setIconColor(int iconColor) {
    mIconColor = iconColor;
  }

  public void setIconPadding(int iconPaddingPx) {
    mIconPadding = iconPaddingPx;
  }

  public void setShowIcons(boolean showIcons) {
    mShowIcons = showIcons;
  }

  @Override
  protected ViewHolder provideNewViewHolder(View view, int viewType) {
    return new ViewHolder(view);
  }

  @Override
  protected void onNewViewHolderReady(ViewHolder viewHolder, int viewType) {
    // These settings are applied once per new holder, not in onUpdateNeeded, so a holder keeps the
    // icon layout it was created with.
    if (mShowIcons) {
      viewHolder.itemIconContainer.setVisibility(View.VISIBLE);
      viewHolder.itemIcon.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
      viewHolder.itemIconRight.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
      // SRC_ATOP replaces the badge background's colour with red while keeping its shape and
      // transparency.
      viewHolder.itemBadge.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
    } else {
      viewHolder.itemIconContainer.setVisibility(View.GONE);
      viewHolder.itemIconRight.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onUpdateNeeded(ViewHolder viewHolder, int position) {
    final IconizedListItem item = mDataProvider.getItemAt(position);
    if (isSelected(position)) {
      viewHolder.getContent().setBackgroundColor(getBrandColor());
    } else {
      viewHolder.getContent().setBackgroundColor(Color.WHITE);
    }
    viewHolder.itemText.setText(item.name);
    // An iconId of 0 means the item has no left icon. INVISIBLE keeps the icon's space so the text
    // stays aligned, while the right icon below uses GONE and frees its space.
    if (item.iconId == 0) {
      viewHolder.itemIcon.setVisibility(View.INVISIBLE);
    } else {
      viewHolder.itemIcon.setVisibility(View.VISIBLE);
      viewHolder.itemIcon.setImageResource(item.iconId);
    }
    if (item.iconRightId == 0) {
      viewHolder.itemIconRight.setVisibility(View.GONE);
    } else {
      viewHolder.itemIconRight.setVisibility(View.VISIBLE);
      viewHolder.itemIconRight.setImageResource(item.iconRightId);
    }
    // The tint applies to whatever drawable the ImageView holds at this point, so it needs the
    // image resource set above.
    if (mUseColoredIcons) {
      Drawable iconDrawable = viewHolder.itemIcon.getDrawable();
      if (iconDrawable != null) {
        // The drawable is wrapped so that DrawableCompat tinting works the same across API levels.
        // SRC_ATOP makes every opaque pixel of the icon take mIconColor.
        iconDrawable = DrawableCompat.wrap(iconDrawable);
        DrawableCompat.setTint(iconDrawable, mIconColor);
        DrawableCompat.setTintMode(iconDrawable, PorterDuff.Mode.SRC_ATOP);
        viewHolder.itemIcon.setImageDrawable(DrawableCompat.unwrap(iconDrawable));
      }
    }

    // Clear old view state
    viewHolder.itemBadge.setText("");
    // A reused holder may still carry the previous row's badge text and icon, so all three are
    // reset before the new item's badge is applied.
    viewHolder.itemBadge.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    viewHolder.itemBadge.setVisibility(View.GONE);

    if (item.badge != null) {
      viewHolder.itemBadge.setVisibility(View.VISIBLE);

      if (!TextUtils.isEmpty(item.badge.text)) {
        viewHolder.itemBadge.setText(item.badge.text);
      }

      // Only a positive badge icon id loads a drawable; 0 or a negative id leaves the badge
      // showing text only.
      if (item.badge.iconId > 0) {
        Drawable drawable = viewHolder.itemBadge.getContext().getResources().getDrawable(item.badge.iconId);
        int iconSize = viewHolder.itemBadge.getContext().getResources().getDimensionPixelSize(R.dimen.badgeSize);
        if (drawable != null) {
          // setCompoundDrawables, unlike the intrinsic-bounds variant above, draws with the
          // drawable's own bounds. The icon is therefore sized here to a badgeSize square and
          // placed on the right side of the text.
          drawable.setBounds(0, 0, iconSize, iconSize);
        }
        viewHolder.itemBadge.setCompoundDrawables(null, null, drawable, null);
      }
    }
  }

  /**
   * Looks up the text, icon container, left icon, badge and right icon views once when the holder
   * is built, so binding does no view searches.
   */
  public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {

    public TextView itemText;
    public FrameLayout itemIconContainer;
    public ImageView itemIcon;
    public TextView itemBadge;
    public ImageView itemIconRight;

    public ViewHolder(final View itemView) {
      super(itemView);

      itemText = itemView.findViewById(R.id.iconized_list_text);
      itemIconContainer = itemView.findViewById(R.id.iconized_list_icon_container);
      itemIcon = itemView.findViewById(R.id.iconized_list_icon);
      itemBadge = itemView.findViewById(R.id.iconized_list_icon_badge);
      itemIconRight = itemView.findViewById(R.id.iconized_list_icon_right);
    }
  }
}
