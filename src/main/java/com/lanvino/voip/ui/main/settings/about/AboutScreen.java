/*
 * Shows the About screen: a brand logo tinted with the presenter's text colour, an optional
 * co-brand logo, and a list of about entries from the presenter's data provider that slowly
 * auto-scrolls to its last item after resume. Tapping an entry opens its URL, and the share menu
 * item opens an email composer. Clicks and long clicks on the logo are matched against a fixed
 * six-step sequence, and completing it enables developer mode in ClientConfig. The presenter is
 * subscribed in onStart and unsubscribed in onStop, while the scroll runnable is posted in
 * onResume and removed in onPause.
 */
package com.lanvino.voip.ui.main.settings.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.customelements.internal.RemoteBitmapUtils;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.LongClickable;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.AboutScreenPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.AboutListAdapter;
import com.lanvino.voip.R;

@Layout(R.layout.about_screen_layout)
@Menu(R.menu.share_menu)
public class AboutScreen extends AbstractScreen<AboutScreenPresenter> implements OnRecyclerItemClickListener {

    /**
     * The only view here marked clickable and long-clickable, so its taps and long presses drive
     * the developer-mode sequence in onClick and onLongClick.
     */
    @ColorView(fore = ESetting.ColorAboutText, tag = 0)
    @LongClickable
    @Clickable
    @InjectView(R.id.about_screen_company_logo)
    private ImageView mLogoImage;

    @InjectView(R.id.about_screen_recycler)
    private RecyclerView mRecyclerView;

    @ColorView
    @InjectView(R.id.about_screen_co_brand_logo)
    private ImageView mCobrandLogo;

    private ScrollLinearLayoutManager mLayoutManager;
    /**
     * Set once the auto-scroll has been launched and never cleared in this class, so later resumes
     * post the runnable but it does nothing.
     */
    private boolean mAutoScrollStarted;

    public static final String HIDE_TOOLBAR_KEY = "hideToolbar";

    private static final int DEV_CLICK_COUNT = 6;
    /**
     * Three short clicks followed by three long ones; DEV_CLICK_COUNT matches its length, and the
     * counter indexes into it.
     */
    private static final DevModeClickType[] DEV_CLICK_SEQUENCE = {DevModeClickType.SHORT, DevModeClickType.SHORT,
            DevModeClickType.SHORT, DevModeClickType.LONG, DevModeClickType.LONG, DevModeClickType.LONG};
    /**
     * Index of the next expected click type; once it reaches DEV_CLICK_COUNT, developer mode is on
     * and further clicks change nothing.
     */
    private int mDevModeClickCounter;

    private static final int AUTO_SCROLL_DELAY = 200;

    private static final float SLOW_SCROLL_SPEED = 3000;

    private Runnable mScroller = new Runnable() {

        public void run() {
            if (!mAutoScrollStarted) {
                // Targets the last item, so the list drifts from top to bottom at the slow speed
                // set in onCreate.
                mLayoutManager.smoothScrollToPosition(mRecyclerView,
                                                      null,
                                                      getPresenter().getAboutDataProvider().getItemsCount() - 1);
                mAutoScrollStarted = true;
            }
        }
    };

    @NonNull
    @Override
    public Class<? extends AboutScreenPresenter> getPresenterClass() {
        return AboutScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tAbout);
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar is hidden only when the bundle exists and carries true under
        // HIDE_TOOLBAR_KEY.
        if (savedInstanceState != null && savedInstanceState.getBoolean(HIDE_TOOLBAR_KEY)) {
            getToolbar().setVisibility(View.GONE);
        }

        mRecyclerView.setHasFixedSize(true);
        // Kept in a field because mScroller scrolls through it, so onCreate must run before the
        // runnable posted in onResume.
        mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mLayoutManager.setSpeed(SLOW_SCROLL_SPEED);

    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);

        getPresenter().subscribe(this);

        // Decoded once here and shared by the logo tint and the list adapter.
        int logoColor = Coloring.decodeColor(getPresenter().getAboutTextColor());

        RemoteBitmapUtils.insertRuntimeBranded(mLogoImage, ESetting.RuntimeBrandingAboutLogo, R.drawable.company_logo);

        // The logo is tinted while UseRawLogoImages is off; with it on, the image keeps its own colours.
        if (getPresenter().isUseRawLogoImagesOff()) {
            mLogoImage.setColorFilter(logoColor);
        }

        // A fresh adapter is built on every start, taking the current colour and data provider.
        AboutListAdapter listAdapter = new AboutListAdapter(R.layout.about_text_item, logoColor);
        listAdapter.setOnItemClickListener(this);
        listAdapter.setDataProvider(getPresenter().getAboutDataProvider());
        mRecyclerView.setAdapter(listAdapter);

        // A half-finished sequence restarts on each start, while a completed one stays complete;
        // for example, two short clicks, then leaving and returning, puts the counter back to 0.
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            mDevModeClickCounter = 0;
        }

        updateCobrandingLogo();
    }

    private void updateCobrandingLogo() {
        // This only ever makes the co-brand logo visible; nothing here hides it again.
        if (getPresenter().shouldShow(EGuiElement.CoBrandingLogo)) {
            int logoColor = Coloring.decodeColor(getPresenter().getAboutTextColor());
            mCobrandLogo.setColorFilter(logoColor);
            mCobrandLogo.setVisibility(View.VISIBLE);
        }
    }

    @MainThread
    @Override
    public void onResume() {
        super.onResume();

        //start the slow auto-scroll of the list after a short delay
        post(mScroller, AUTO_SCROLL_DELAY);
    }

    @MainThread
    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);

        // Pairs with the subscribe call in onStart.
        getPresenter().unsubscribe();
    }

    @MainThread
    @Override
    public void onPause(boolean isFinishing) {
        super.onPause(isFinishing);

        //cancel any pending or running auto-scroll
        removeCallbacks(mScroller);
        // Halts a smooth scroll that is already running; because mAutoScrollStarted is already
        // true, it will not restart on resume.
        mRecyclerView.stopScroll();
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // A null URL means the entry has no link, so the tap is ignored.
        Uri url = getPresenter().getUrl(position);
        if (url != null) {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(url));
        }
    }

    @MainThread
    @Override
    public void onClick(@NonNull View v) {
        super.onClick(v);

        // Advances only when the next expected step is SHORT; a wrong type neither advances nor
        // resets. For example, after S,S a long press sees index 2 expecting SHORT, so the counter
        // stays at 2.
        if (mDevModeClickCounter < DEV_CLICK_COUNT && DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.SHORT) {
            mDevModeClickCounter++;

            if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                ClientConfig.get().allowDevMode(true);
                toastShort("Developer mode ENABLED!");
            }
        }
    }

    @MainThread
    @Override
    public boolean onLongClick(@NonNull View v) {
        super.onLongClick(v);

        // Mirror of onClick for LONG steps; a long press during the first three steps is ignored.
        if (mDevModeClickCounter < DEV_CLICK_COUNT && DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.LONG) {
            mDevModeClickCounter++;

            if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                ClientConfig.get().allowDevMode(true);
                toastShort("Developer mode ENABLED!");
            }
        }
        // Always consumes the long press, whether or not it advanced the sequence.
        return true;
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, @Nullable String menuWhere) {
        super.updateMenuItems(menu, menuWhere);

        // The share item is removed whenever the presenter reports social media as hidden.
        if (!getPresenter().getSocialMediaVisibility()) {
            menu.removeItem(R.id.menu_share);
        }
    }

    @MainThread
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the app
                // name fills the format slots in the subject and body.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.tSocialMediaShareEmailSubject), getString(R.string.app_name)));
                intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.tSocialMediaShareEmailText), getString(R.string.app_name)));
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    toastShort(getString(R.string.tInvalidEmailClient));
                }
                // Sent whether or not an email app was found.
                Analytics.send("share", "content_type", "about_app");
                return true;
            default:
                return super.onMenuItemClick(item);
        }
    }

    /**
     * The kinds of press that the developer-mode sequence distinguishes.
     */
    private enum DevModeClickType {SHORT, LONG}
}
