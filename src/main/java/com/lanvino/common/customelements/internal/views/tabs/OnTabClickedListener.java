/*
 * TabsLayout passes itself and the clicked tab's position at click time.
 */
package com.lanvino.common.customelements.internal.views.tabs;

public interface OnTabClickedListener {

    void onTabClicked(TabsLayout parent, int position);
}
