/*
 * Builds each ViewPager page as an empty FrameLayout and has the ScreenManager show the screen
 * that mScreens names at that index inside it, with this adapter as holder. Built pages are
 * tracked by position in mPages, and destroyItem hides their screen and drops them. Pages are
 * always shown with KEY_SKIP_RESUME set; updateScreenStates, driven by setPrimaryItem, then
 * resumes the current one and pauses the rest. putScreen and setScreens swap screens at run time
 * between the update listener's start and finish calls, and getItemPosition decides which pages
 * the pager keeps after setScreens.
 */
package com.lanvino.common.uireusable;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * Pages of a ViewPager that each show one screen through the ScreenManager. Only the current
 * page's screen is resumed (see {@link #updateScreenStates(int)}); the others stay paused.
 */
public class ScreenPagerAdapter extends PagerAdapter implements ScreenHolder {

    public interface OnAdapterUpdateListener {

        void onUpdateStarted();

        void onUpdateFinished();
    }

    public interface OnDataCorruptedListener {

        /**
         * The pager asked for a page the adapter has no screen for.
         */
        void onDataCorrupted();
    }

    @NonNull
    private final ScreenManager mScreenManager;
    @NonNull
    private IScreenEnum[] mScreens;
    @Nullable
    private Bundle mExtras;
    /**
     * Built pages by position. A page is present from instantiateItem until destroyItem, until
     * setScreens gets a new count, or until clean().
     */
    private final SparseArray<FrameLayout> mPages = new SparseArray<>();
    // Extras given to putScreen for a page not built yet; the page is built with them.
    private final SparseArray<Bundle> mPendingExtras = new SparseArray<>();
    /**
     * The object last passed to setPrimaryItem, compared by identity.
     */
    @Nullable
    private Object mPrimaryPage;
    @Nullable
    private OnAdapterUpdateListener mUpdateListener;
    @Nullable
    private OnDataCorruptedListener mDataCorruptedListener;

    public ScreenPagerAdapter(@NonNull ScreenManager screenManager, @NonNull IScreenEnum[] screens, @Nullable Bundle extras) {
        mScreenManager = screenManager;
        // Cloned because putScreen writes into the array; the caller's array stays untouched.
        mScreens = screens.clone();
        mExtras = extras;
    }

    public void setOnAdapterUpdateListener(@Nullable OnAdapterUpdateListener listener) {
        mUpdateListener = listener;
    }

    public void setOnDataCorruptedListener(@Nullable OnDataCorruptedListener listener) {
        mDataCorruptedListener = listener;
    }

    @Override
    public int getCount() {
        return mScreens.length;
    }

    @Nullable
    public IScreenEnum getScreenDescriptor(int position) {
        // Null for an index outside the array, which instantiateItem treats as corrupted data.
        return position >= 0 && position < mScreens.length ? mScreens[position] : null;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Recorded before the descriptor check, so even an empty page is tracked and later
        // destroyed like the others.
        mPages.put(position, page);
        IScreenEnum screen = getScreenDescriptor(position);
        if (screen == null) {
            if (mDataCorruptedListener != null) {
                mDataCorruptedListener.onDataCorrupted();
            }
            return page;
        }
        // Pages are shown paused; updateScreenStates resumes the current one.
        Bundle pending = mPendingExtras.get(position);
        // Removed so that pending extras apply to one build only.
        mPendingExtras.remove(position);
        // The bundle is copied, so the skip flag below never lands in the caller's bundle or in
        // mExtras. Pending extras come first, then the adapter's, then an empty bundle.
        Bundle extras = pending != null ? new Bundle(pending) : mExtras != null ? new Bundle(mExtras) : new Bundle(1);
        extras.putBoolean(ScreenManager.KEY_SKIP_RESUME, true);
        show(screen, page, extras);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        FrameLayout page = (FrameLayout) object;
        hide(page);
        mPages.remove(position);
        container.removeView(page);
    }

    /**
     * The pager names its current page here, after a page is selected (by tab or swipe) and after
     * it builds pages: that page's screen is resumed and the others paused.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager calls this repeatedly for the same page; screen states change only when the
        // object differs.
        if (object != mPrimaryPage) {
            mPrimaryPage = object;
            updateScreenStates(position);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Shows the screen on the page at the index, in place of the page's screen.
     */
    public void putScreen(@NonNull IScreenEnum screen, int index, @Nullable Bundle extras) {
        notifyUpdateStarted();
        mScreens[index] = screen;
        FrameLayout page = mPages.get(index);
        // A built page shows the screen at once with the extras as given, and no skip flag is
        // added. For an unbuilt page the extras are kept for instantiateItem.
        if (page != null) {
            show(screen, page, extras);
        } else if (extras != null) {
            mPendingExtras.put(index, extras);
        }
        notifyUpdateFinished();
    }

    /**
     * Replaces all pages; the pages already built show their new screen.
     */
    public void setScreens(@NonNull IScreenEnum[] screens, @Nullable Bundle extras) {
        notifyUpdateStarted();
        mExtras = extras;
        // The same count keeps the built pages and only swaps their screens; any other count drops
        // them all so that the pager rebuilds them.
        boolean sameCount = screens.length == mScreens.length;
        mScreens = screens.clone();
        if (sameCount) {
            for (int i = 0; i < mPages.size(); i++) {
                int position = mPages.keyAt(i);
                // A copy per page keeps the skip flag out of mExtras.
                Bundle pageExtras = extras != null ? new Bundle(extras) : new Bundle(1);
                pageExtras.putBoolean(ScreenManager.KEY_SKIP_RESUME, true);
                show(mScreens[position], mPages.valueAt(i), pageExtras);
            }
            // indexOfValue compares by identity. It gives -1 when there is no primary page or it
            // is no longer built, and then no screen is resumed here.
            int primary = mPrimaryPage != null ? mPages.indexOfValue((FrameLayout) mPrimaryPage) : -1;
            if (primary >= 0) {
                updateScreenStates(mPages.keyAt(primary));
            }
        } else {
            for (int i = 0; i < mPages.size(); i++) {
                hide(mPages.valueAt(i));
            }
            mPages.clear();
        }
        // With the same count, getItemPosition answers POSITION_UNCHANGED for every built page, so
        // the pager keeps them.
        notifyDataSetChanged();
        notifyUpdateFinished();
    }

    /**
     * Resumes the screen of the current page and pauses the screens of the others.
     */
    public void updateScreenStates(int currentPosition) {
        for (int i = 0; i < mPages.size(); i++) {
            int position = mPages.keyAt(i);
            IScreenEnum screen = getScreenDescriptor(position);
            if (screen == null) {
                continue;
            }
            if (position == currentPosition) {
                mScreenManager.resumeScreen(screen, false);
            } else {
                mScreenManager.pauseScreen(screen, false);
            }
        }
    }

    /**
     * Hides the screens of all pages and forgets the pages.
     */
    public void clean() {
        // Pages are not removed from their container here; once they are forgotten,
        // getItemPosition reports POSITION_NONE for each of them.
        for (int i = 0; i < mPages.size(); i++) {
            hide(mPages.valueAt(i));
        }
        mPages.clear();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are built again when the page set changed size (setScreens forgot them).
        return mPages.indexOfValue((FrameLayout) object) >= 0 ? POSITION_UNCHANGED : POSITION_NONE;
    }

    /**
     * The screen's view fills the page, and the ScreenManager gets this adapter as its
     * ScreenHolder.
     */
    private void show(@NonNull IScreenEnum screen, @NonNull FrameLayout page, @Nullable Bundle extras) {
        mScreenManager.synchronousShow(screen, page,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                this, extras);
    }

    private void hide(@NonNull FrameLayout page) {
        if (mScreenManager.isDestroyed()) {
            return;
        }
        // Looks the screen up by the page's tag; a page with no tag is looked up under the text
        // "null" that String.valueOf gives.
        AbstractScreen screen = mScreenManager.findScreenByName(String.valueOf(page.getTag()));
        if (screen != null) {
            mScreenManager.synchronousHide(screen, page);
        }
    }

    /**
     * The start and finish calls bracket putScreen and setScreens, and both happen on the caller's
     * thread before those methods return.
     */
    private void notifyUpdateStarted() {
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateStarted();
        }
    }

    private void notifyUpdateFinished() {
        if (mUpdateListener != null) {
            mUpdateListener.onUpdateFinished();
        }
    }
}
