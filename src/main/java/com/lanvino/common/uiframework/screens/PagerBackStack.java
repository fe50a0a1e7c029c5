/*
 * A list-backed stack: push appends unless the screen equals the top, and pop and peek work on the
 * end of the list. peekAllInteractive walks from newest to oldest, keeps the first screen of each
 * screen set and stops once it has one screen per tab. saveState and restoreState copy the list
 * out and back in.
 */
package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.helpers.ConvertibleScreenStack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The back stack of a pager with one page per tab: every screen shown on any tab, newest on
 * top. Pushing the screen already on top changes nothing.
 */
public class PagerBackStack implements ConvertibleScreenStack {

    private final int mTabCount;
    private final List<IScreenEnum> mStack = new ArrayList<>();

    public PagerBackStack(int tabCount) {
        mTabCount = tabCount;
    }

    @Override
    public void push(@NonNull IScreenEnum screen) {
        // Only a screen equal to the top is skipped; the same screen further down is kept, so
        // pushing A, B, A leaves three entries.
        if (!screen.equals(peek())) {
            mStack.add(screen);
        }
    }

    @Nullable
    @Override
    public IScreenEnum pop() {
        return mStack.isEmpty() ? null : mStack.remove(mStack.size() - 1);
    }

    @Nullable
    @Override
    public IScreenEnum peek() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /**
     * The newest screen of each screen set (tab), newest first, at most one per tab.
     */
    @Nullable
    @Override
    public IScreenEnum[] peekAllInteractive() {
        if (mStack.isEmpty()) {
            return null;
        }
        Set<IScreenSetEnum> seenSets = new LinkedHashSet<>();
        List<IScreenEnum> latest = new ArrayList<>();
        // Stops once one screen per tab is found. For example, with two tabs and the stack [A1,
        // B1, A2], where A1 and A2 share a set, the result is [A2, B1].
        for (int i = mStack.size() - 1; i >= 0 && latest.size() < mTabCount; i--) {
            IScreenEnum screen = mStack.get(i);
            // LinkedHashSet.add returns false for a set already seen, so older screens of that tab
            // are skipped.
            if (seenSets.add(screen.getScreenSet())) {
                latest.add(screen);
            }
        }
        return latest.toArray(new IScreenEnum[0]);
    }

    @NonNull
    @Override
    public ConvertibleScreenStackState saveState() {
        return new ConvertibleScreenStackState(mStack);
    }

    @Override
    public void restoreState(@Nullable ConvertibleScreenStackState state) {
        mStack.clear();
        if (state != null) {
            mStack.addAll(state.screens);
        }
    }
}
