/*
 * Shows the user's conversations in up to three tabs (people, SMS and rooms), backed by a
 * presenter whose data provider feeds the list adapter. onCreate builds the adapter, list, tabs
 * and search view. onStart subscribes to the presenter and restores the scroll position of the
 * current tab, and onStop saves it and unsubscribes. onResume adds throttled button subscriptions
 * to a shared disposable set, which onPause clears. The presenter drives the UI through
 * onPresenterEvent. Results from picker, account and conversation screens come back through
 * onNewMessage, which turns them into bundles for the conversation screen or presenter calls. The
 * floating-button menu state lives in one flag that several paths read.
 */
package com.lanvino.voip.ui.main.im;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.util.Consumer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.adapters.ConversationListAdapter;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.im.Participant;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * <h2>Info:</h2>
 * A screen displaying a list of all current IM, SMS and chat room sessions.
 * <p>
 * Screen displays popup menu upon long click on item in the list.
 */
@Layout(R.layout.conversation_list_screen)
@Menu(R.menu.conversation_list_menu)
public class ConversationListScreen<Presenter extends ConversationListPresenter> extends AbstractScreen<Presenter> {

	/**
	 * Text to share is read under this key from the opaque bundle that returns with the buddy
	 * picker result, and it becomes the conversation's initial text.
	 */
	public static final String KEY_SHARE_TEXT_VALUE = "KEY_SHARE_TEXT_VALUE";
	/**
	 * A true boolean under this key in an incoming bundle means text is being shared, so the buddy
	 * picker opens with that whole bundle wrapped as its payload.
	 */
	public static final String KEY_SHARE_TEXT = "KEY_SHARE_TEXT";
	private static final String TAG = "ConversationListScreen";
	private static final int BUDDIES_POPUP = 10;

	/**
	 * Dialog ids are passed to showDialog and matched in createDialog to build the dialog.
	 */
	private static final int CONTACT_EDIT_OVERLAY = 0xD0001;
	private static final int DELETE_DIALOG = 0xD0002;
	private static final int ARCHIVE_DIALOG = 0xD0005;
	/**
	 * Holds the throttled button subscriptions and the menu re-enable timer. onPause calls clear,
	 * so the set can take new subscriptions on the next resume; onDestroy calls dispose, after
	 * which RxJava disposes anything added at once.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * In the rooms tab this button opens the join/create menu; in the other tabs it starts a new
	 * conversation. Its clicks are handled by the throttled stream set up in onResume.
	 */
	@Clickable
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.conversation_list_new_fab)
	private FloatingActionButton mNewConversationFab;
	/**
	 * Hidden until showFabMenu slides it up. Its click goes to the join screen only when the
	 * presenter says rooms can be created.
	 */
	@Clickable
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.conversation_list_join_room)
	private FloatingActionButton mJoinRoomFab;
	/**
	 * Shown with the join button, but it is not moved; it appears at its laid-out position.
	 */
	@Clickable
	@ColorView(back = ESetting.ColorBrandDefault)
	@InjectView(R.id.conversation_list_create_room)
	private FloatingActionButton mCreateRoomFab;
	/**
	 * These labels appear only after the open animation ends, and they are hidden as soon as the
	 * close animation starts.
	 */
	@InjectView(R.id.conversation_list_join_desc)
	private TextView mJoinDesc;
	@InjectView(R.id.conversation_list_create_desc)
	private TextView mCreateDesc;
	/**
	 * A tap on this overlay closes the button menu through onClick.
	 */
	@Clickable
	@InjectView(R.id.conversation_list_fab_overlay)
	private ImageView mFabOverlay;
	/**
	 * Shows "no results" only when a search string is present and the list is empty.
	 */
	@InjectView(R.id.conversation_list_screen_list_info)
	private TextView mListInfo;
	@ColorView
	@InjectView(R.id.screen_toolbar_left)
	private Toolbar mToolbar;
	@ColorView
	@InjectView(R.id.conversation_list_screen_tabs)
	private TabLayout mTabWidget;
	@ColorView
	@InjectView(R.id.conversation_list_screen_recycler_view)
	private RecyclerView mRecyclerList;
	@ColorView
	@InjectView(R.id.conversation_list_screen_swipe_refresh)
	private SwipeRefreshLayout mSwipeRefreshLayout;
	@InjectView(R.id.conversation_list_search_view)
	private CustomSearchView mSearchView;
	/**
	 * Blocks repeated taps on the toolbar "new" item. It is set to false on a tap and set back to
	 * true by a timer, or by onResume if a pause cleared that timer.
	 */
	private boolean mNewConversationEnabled = true;
	private ConversationListAdapter mAdapter;
	/**
	 * Shared by the scroll listener and all the save and restore paths. There is one manager for
	 * all tabs, so only the current tab's position can be captured at any time.
	 */
	private ScrollLinearLayoutManager mLayoutManager;
	/**
	 * The three *_STATE keys are used with save/restore while the screen lives. The
	 * KEY_LAYOUT_STATE_* keys are used with the saved-instance bundle.
	 */
	private static final String CHAT_ROOMS_STATE = "CHAT_ROOMS_STATE";
	private static final String IM_STATE = "IM_STATE";
	private static final String SMS_STATE = "SMS_STATE";
	private static final String KEY_ADAPTER_STATE = "ADAPTER_STATE";
	private static final String KEY_LAYOUT_STATE_IM_TAB = "IM_LAYOUT_STATE";
	private static final String KEY_LAYOUT_STATE_SMS_TAB = "SMS_LAYOUT_STATE";
	private static final String KEY_LAYOUT_STATE_CHAT_ROOMS_TAB = "CHAT_ROOMS_LAYOUT_STATE";
	private static final String KEY_SELECTED_ITEM = "SELECTED_ITEM";
	private static final String SEARCH_STATE = "CONV_LIST_SEARCH_STATE";
	/**
	 * Adapter position of the long-clicked item, carried in the dialog arguments until the user
	 * confirms.
	 */
	private static final String KEY_ACTIVE_ITEM_AT = "KEY_ACTIVE_ITEM_AT";
  /**
   * Optional string resource for the delete prompt. createDialog falls back to a generic prompt
   * when it is absent.
   */
  private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
  /**
   * Passed to showDialog from newImAction. createDialog has no case for it, so the superclass
   * builds it.
   */
  private static final int DIALOG_WIFI_WARNING = 0xD00004;
  private static final int CHAT_ROOM_OVERLAY = 0xD00005;
	/**
	 * True while the join/create menu is open. Back presses, tab changes and the overlay all check
	 * it to close the menu.
	 */
	private boolean mFabMenuVisible = false;

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		// A launcher shortcut can ask to start a message at once; the buddy picker then opens with
		// no payload.
		if (aSavedInstanceState != null &&
				aSavedInstanceState.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
			showBuddyPicker(null);
		}
		Log.d(TAG, "toolbar is null: " + (mToolbar == null));

		// The adapter reads rows from the presenter's data provider, so the presenter must exist
		// before this line.
		mAdapter = new ConversationListAdapter(R.layout.conversation_list_item, BriaGraph.INSTANCE.getSettings());
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		mAdapter.setOnItemClickListener(new OnItemClickListener());
		mAdapter.setOnItemLongClickListener(new OnItemLongClickListener());
		// On tablets the list keeps one highlighted row. onNewMessage sets or clears it when the
		// conversation screen reports its active conversation.
		if (isInTabletMode()) {
			mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
		}

		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		mRecyclerList.setAdapter(mAdapter);
		mRecyclerList.setLayoutManager(mLayoutManager);
		mRecyclerList.setHasFixedSize(true);
		// After each scroll, the position of the last fully or partly visible row goes to the
		// presenter.
		mRecyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(@NonNull RecyclerView aRecyclerView, int aDeltaX, int aDeltaY) {
				super.onScrolled(aRecyclerView, aDeltaX, aDeltaY);

				int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
				getPresenter().updateLastVisibleItem(lastVisiblePosition);
			}
		});

		// FAB visibility depends on tablet mode and the current filter. It is set here and again
		// whenever the filter or the menu changes.
		updateNewConversationFab();

		setupTabs();

		// Tabs are built first, so the presenter's current filter is already reflected in the
		// selected tab when conversations load.
		getPresenter().updateConversations();

		// If the presenter still holds a search from earlier, the search view reopens with it. The
		// string must be non-null because isEmpty is called on it directly.
		final String searchString = getPresenter().getActiveSearchString();
		if (!searchString.isEmpty()) {
			mSearchView.setSearchString(searchString);
			mSearchView.open(true);
		}
		// Typed text goes to the presenter's room search. Opening the search slides the tabs away,
		// and closing it brings them back.
		mSearchView.setEventHandler(new CustomSearchView.EventHandler() {
			@Override
			public void searchFor(String aSearch) {
				getPresenter().searchForRooms(aSearch);
			}

			@Override
			public void onClosed() {
				showTabWidget();
			}

			@Override
			public void onClear() {
				// not necessary to implement
			}

			@Override
			public void onOpened() {
				hideTabWidget();
			}
		});
		mSearchView.setDelayedSearchInterval(0);
	}

	@MainThread
	@Override
	public void onNewConfig(@Nullable Bundle aSavedBundle) {
		super.onNewConfig(aSavedBundle);

		// Same shortcut handling as onCreate, for a screen that is already alive when the new
		// configuration arrives.
		if (aSavedBundle != null &&
				aSavedBundle.containsKey("FAST_SHORTCUT_ACTION_MESSAGE")) {
			showBuddyPicker(null);
		}

		// The whole incoming bundle is nested under KEY_OPAQUE_PAYLOAD_BUNDLE. For example, a
		// share bundle carrying KEY_SHARE_TEXT=true and KEY_SHARE_TEXT_VALUE="hi" travels through
		// the picker. onNewMessage then reads "hi" back out of it.
		if (aSavedBundle != null && aSavedBundle.getBoolean(KEY_SHARE_TEXT, false)) {
			Bundle opaqueBundle = new Bundle();
			opaqueBundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", aSavedBundle);
			showBuddyPicker(opaqueBundle);
		}
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle aSavedInstanceState) {
		Log.d(TAG, "onStart");
		super.onStart(aSavedInstanceState);
		// Subscribing comes first so later presenter calls in this method and its events reach
		// this screen.
		getPresenter().subscribe(this);
		// The filter type read inside restoreLayoutState picks which tab's saved scroll position
		// to apply.
		restoreLayoutState();

		if (aSavedInstanceState != null && aSavedInstanceState.getBoolean(KEY_SHARE_TEXT, false)) {
			Bundle opaqueBundle = new Bundle();
			opaqueBundle.putBundle("KEY_OPAQUE_PAYLOAD_BUNDLE", aSavedInstanceState);
			showBuddyPicker(opaqueBundle);
		}

		// Refresh is enabled only for rooms, so it is set up again on each start to match the
		// current filter.
		updateSwipeToRefreshLayout();
	}

	@MainThread
	@Override
	public void onStop(boolean aClosing) {
		super.onStop(aClosing);

		// Saving happens before unsubscribing because saveLayoutState asks the presenter for the
		// current filter.
		saveLayoutState();

		// Only when the screen is closing is the search view shut and its handler detached; a
		// plain stop keeps the search open.
		if (aClosing) {
			mSearchView.close();
			mSearchView.setEventHandler(null);
		}
		getPresenter().unsubscribe();
	}

	@SuppressLint("RxSubscribeOnError")
	@MainThread
	@Override
	public void onResume() {
		super.onResume();
		// onPause cleared any pending re-enable timer, so the menu gate is reset here rather than
		// left blocked.
		mNewConversationEnabled = true;

    // throttleFirst passes the first click and drops others for 500 ms. For example, taps at 0 ms
    // and 120 ms start one new conversation. These subscriptions are added on each resume and
    // cleared on each pause, so each button has a single live subscription.
    disposables.add(RxView.clicks(mNewConversationFab)
        .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .subscribe(o -> newImAction()));

		disposables.add(RxView.clicks(mCreateRoomFab)
        .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
				.subscribe(o -> {
          // The menu closes whether or not the create screen can open.
          if (getPresenter().canCreateChatRoom()) {
            showCreateChatRoomScreen();
          } else {
            showSnack(R.string.tServiceNotReady);
          }
          hideFabMenu();
        }));

    // The join screen opens for a result; the rooms the user joined come back through
    // onNewMessage.
    disposables.add(RxView.clicks(mJoinRoomFab)
        .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .subscribe(o -> {
          if (getPresenter().canCreateChatRoom()) {
            showScreenForResult(EScreenList.JOIN_CHAT_ROOM_SCREEN);
          } else {
            showSnack(R.string.tServiceNotReady);
          }
          hideFabMenu();
        }));

		getPresenter().updateConversations();

		updateToolbarAndFilter();

		// The Wi-Fi warning check runs only when registration is limited to Wi-Fi and there is no
		// Wi-Fi link.
		if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
			checkWiFiWarning();
		}

		updateNewConversationFab();
	}

  private void showCreateChatRoomScreen() {
    // Tablets get the room configuration screen as an overlay dialog; phones navigate to it as a
    // full screen for a result.
    if (isInTabletMode()) {
      showDialog(CHAT_ROOM_OVERLAY);
    } else {
      showScreenForResult(EScreenList.CHAT_ROOM_CONF_SCREEN, new Bundle());
    }
  }

  @MainThread
	@Override
	public void onDestroy(boolean aFinishing) {
		super.onDestroy(aFinishing);
		// Dispose is final, unlike the clear in onPause.
		disposables.dispose();
	}

	@MainThread
	@Override
	public void onPause(boolean aFinishing) {
		super.onPause(aFinishing);
    disposables.clear();
	}

	@Override
	public void onClick(@NonNull View aView) {
		super.onClick(aView);

		// The buttons are handled by the Rx streams, so only the overlay is handled here.
		if (aView.getId() == R.id.conversation_list_fab_overlay) {
			hideFabMenu();
		}
	}

	/**
	 * The state is stored under the current tab's key, so each tab keeps its own scroll position.
	 * A filter type not matched here stores nothing.
	 */
	protected void saveLayoutState() {
		Parcelable recyclerViewState = mLayoutManager.onSaveInstanceState();
		switch (getPresenter().getCurrentFilterType()) {
			case IM:
				save(IM_STATE, recyclerViewState);
				break;
			case SMS:
				save(SMS_STATE, recyclerViewState);
				break;
			case CHAT_ROOM:
				save(CHAT_ROOMS_STATE, recyclerViewState);
				break;
		}
	}

	/**
	 * When nothing was stored for the current tab, the list keeps its present position.
	 */
	protected void restoreLayoutState() {
		Parcelable recyclerViewState = null;
		switch (getPresenter().getCurrentFilterType()) {
			case IM:
				recyclerViewState = (Parcelable) restore(IM_STATE);
				break;
			case SMS:
				recyclerViewState = (Parcelable) restore(SMS_STATE);
				break;
			case CHAT_ROOM:
				recyclerViewState = (Parcelable) restore(CHAT_ROOMS_STATE);
				break;
		}
		if (recyclerViewState != null) {
			mLayoutManager.onRestoreInstanceState(recyclerViewState);
		}
	}

	@Override
	@NonNull
	public Class<Presenter> getPresenterClass() {
		// The class literal cannot carry the generic parameter, so it is cast unchecked to the
		// subclass's presenter type.
		return (Class<Presenter>) ConversationListPresenter.class;
	}

	@Override
	public String getTitle() {
		// On tablets the title is fixed; on phones the presenter supplies it.
		return isInTabletMode() ? getString(R.string.tMessaging) : getPresenter().getTitle();
	}

	/**
	 * Override to return a custom dialog
	 *
	 * @param aId   a dialog id
	 * @param aArgs optional dialog parameters
	 */
	@Nullable
	@Override
	protected Dialog createDialog(int aId, @Nullable Bundle aArgs) {
		switch (aId) {
			// Tablet path of goToAddSipBuddy: the contact editor runs inside an overlay dialog
			// with the given arguments.
			case CONTACT_EDIT_OVERLAY:
				return ScreenHolderDialog.builder(getActivity())
						.screen(EScreenList.CONTACT_EDIT)
						.style(4)
						.bundle(aArgs)
						.build();
			// aArgs must be non-null here; it comes from PopupMenuItemClickListener with the
			// position and, for rooms, a room-specific message.
			case DELETE_DIALOG:
				int messageId = aArgs.getInt(KEY_MESSAGE_ID, R.string.tAreYouSureDialog);
				// The dialog cannot be cancelled, so only Yes or No close it. The index is read
				// from the arguments when Yes is pressed.
				return new AlertDialog.Builder(getActivity()).setMessage(messageId)
						.setCancelable(false)
						.setPositiveButton(R.string.tYes, (dialog, whichButton) -> {
							int index = aArgs.getInt(KEY_ACTIVE_ITEM_AT);
							getPresenter().deleteSession(index);
						})
						.setNegativeButton(R.string.tNo, null)
						.create();
			// Like the delete dialog, but Yes makes the presenter leave the session at the stored
			// position.
			case ARCHIVE_DIALOG:
        return new AlertDialog.Builder(getActivity()).setMessage(R.string.tAreYouSureArchiveChatRoomDialog)
            .setCancelable(false)
            .setPositiveButton(R.string.tYes, (dialog, whichButton) -> {
              int index = aArgs.getInt(KEY_ACTIVE_ITEM_AT);
              getPresenter().leaveSession(index);
            })
            .setNegativeButton(R.string.tNo, null)
            .create();
      // Built without arguments, so the room configuration screen starts empty.
      case CHAT_ROOM_OVERLAY:
        return ScreenHolderDialog.builder(getActivity())
           .screen(EScreenList.CHAT_ROOM_CONF_SCREEN)
           .style(4)
           .showTitle(false)
           .build();
		}

		return super.createDialog(aId, aArgs);
	}

	@Override
	protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum aScreen, @NonNull Bundle aData) {
		// Each of the four picker screens gets the same handling. On phones it is a styled dialog
		// carrying the given data. On tablets it is a popup anchored under the toolbar's "new"
		// item, with its arrow and background in the toolbar color.
		if (aScreen == EScreenList.SMS_PICKER) {
			if (!isInTabletMode()) {
				return ScreenHolderDialog.builder(getActivity())
						.screen(aScreen)
						.style(4)
						.bundle(aData)
						.build();
			}

			// The presenter's toolbar color setting is decoded once and used for both arrow and
			// background, so the popup matches the toolbar.
			int toolbarFinalColor = Coloring.decodeColor(getPresenter().getToolbarColor());

			return ScreenHolderDialog.builder(getActivity())
					.screen(aScreen)
					.anchorView(getToolbar().findViewById(R.id.conversation_list_new))
					.gravity(Gravity.BOTTOM)
					.arrowColor(toolbarFinalColor)
					.backgroundColor(toolbarFinalColor)
					.bundle(aData)
					.build();
		}

		// Same layout as the SMS picker case, for the buddy picker that onNewMessage answers.
		if (aScreen == EScreenList.BUDDY_PICKER) {
			if (!isInTabletMode()) {
				return ScreenHolderDialog.builder(getActivity())
						.screen(aScreen)
						.style(4)
						.bundle(aData)
						.build();
			}

			int toolbarFinalColor = Coloring.decodeColor(getPresenter().getToolbarColor());

			return ScreenHolderDialog.builder(getActivity())
					.screen(EScreenList.BUDDY_PICKER)
					.anchorView(getToolbar().findViewById(R.id.conversation_list_new))
					.gravity(Gravity.BOTTOM)
					.arrowColor(toolbarFinalColor)
					.backgroundColor(toolbarFinalColor)
					.bundle(aData)
					.build();
		}

    // Same handling for the join screen; its chosen rooms come back through onNewMessage.
    if (aScreen == EScreenList.JOIN_CHAT_ROOM_SCREEN) {
      if (!isInTabletMode()) {
        return ScreenHolderDialog.builder(getActivity())
            .screen(aScreen)
            .style(4)
            .bundle(aData)
            .build();
      }

      int toolbarFinalColor = Coloring.decodeColor(getPresenter().getToolbarColor());

      return ScreenHolderDialog.builder(getActivity())
          .screen(EScreenList.JOIN_CHAT_ROOM_SCREEN)
          .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
          .gravity(Gravity.BOTTOM)
          .arrowColor(toolbarFinalColor)
          .backgroundColor(toolbarFinalColor)
          .bundle(aData)
          .build();
    }

    // Same handling for room configuration opened for a result, as showCreateChatRoomScreen does
    // on phones.
    if (aScreen == EScreenList.CHAT_ROOM_CONF_SCREEN) {
      if (!isInTabletMode()) {
        return ScreenHolderDialog.builder(getActivity())
            .screen(aScreen)
            .style(4)
            .bundle(aData)
            .build();
      }

      int toolbarFinalColor = Coloring.decodeColor(getPresenter().getToolbarColor());

      return ScreenHolderDialog.builder(getActivity())
          .screen(EScreenList.CHAT_ROOM_CONF_SCREEN)
          .anchorView(getToolbar().findViewById(R.id.conversation_list_new))
          .gravity(Gravity.BOTTOM)
          .arrowColor(toolbarFinalColor)
          .backgroundColor(toolbarFinalColor)
          .bundle(aData)
          .build();
    }

		// Any other screen uses the superclass dialog.
		return super.createDialogForResult(aScreen, aData);
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent aEvent) {
		// Every event reaching this screen must have a ConversationListPresenter.Events type, or
		// the cast fails.
		ConversationListPresenter.Events event = (ConversationListPresenter.Events) aEvent.getType();
		Log.d(TAG, "onPresenterEvent: " + event.toString());
		switch (event) {
			case OPEN_PRESENCE_CHANGE_SCR:
				mCoordinator.flow().goTo(EScreenList.PRESENCE_CHANGE);
				break;
			case PRESENCE_UPDATE:
				updateToolbarAndFilter();
				break;
			case TAB_UPDATE:
				// Tab visibility may have changed, so the tabs are rebuilt from scratch.
				setupTabs();
				break;
			case HIDE_SEARCH_VIEW:
				invalidateMenu();
				mSearchView.close();
				break;
			case SHOW_ERROR:
				// The event data must be a String here.
				Toast toast = Toast.makeText(getActivity(), (String) aEvent.getData(), Toast.LENGTH_SHORT);
				toast.show();

				// A positive time keeps the error visible longer by showing the same toast again
				// on each one-second tick and at the end. For example, 3000 re-shows it across
				// about three seconds; zero or less shows it once.
				int errorTime = getPresenter().getMessageDelFailedErrorTime();
				if (errorTime > 0) {
					new CountDownTimer(errorTime, 1000) {
						public void onTick(long millisUntilFinished) {
							toast.show();
						}

						public void onFinish() {
							toast.show();
						}
					}.start();
				}
				break;
			case MESSAGE_RECEIVED:
				// The list scrolls to its top, where the new message's conversation is expected,
				// but only when there are rows.
				if (mAdapter.getItemCount() > 0) {
					mLayoutManager.scrollToPosition(0);
				}
				break;
			case GO_TO_SESSION_DETAILS:
				mCoordinator.flow((Bundle) aEvent.getData()).goTo(EScreenList.CONVERSATION);
				break;
			case SESSIONS_UPDATED:
				// The info line shows only when the list is empty and the search box has text. An
				// empty list with no search shows nothing.
				boolean isEmpty = (mAdapter.getItemCount() == 0 && !mSearchView.isEmpty());
				mListInfo.setText(R.string.tNoResults);
				mListInfo.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataChanged();
				// The popup's listeners hold the position captured at long-click, so it is closed
				// once the rows change.
				dismissPopup();
				// This also stops a refresh spinner started by a pull-to-refresh.
				mSwipeRefreshLayout.setRefreshing(false);
				break;
			case SHOW_XMPP_BUDDY_DISPLAY:
				mCoordinator.flow((Bundle) aEvent.getData()).goTo(EScreenList.BUDDY_DISPLAY);
				break;
			case SHOW_CONTACT_DISPLAY:
				mCoordinator.flow((Bundle) aEvent.getData()).goTo(EScreenList.CONTACT_DISPLAY);
				break;
			case SHOW_CONTACT_SELECTOR:
				showSMSPicker();
				break;
			case FILTER_TYPE_CHANGED:
				// A new filter closes the search, then re-applies the FAB, refresh and menu rules
				// for the new tab.
				mSearchView.close();
				updateNewConversationFab();
				updateSwipeToRefreshLayout();
				invalidateMenu();
				break;
			case GO_TO_CONTACT_EDIT_SCREEN:
				// Events without data are ignored.
				if (aEvent.getData() != null) {
					goToAddSipBuddy((Bundle) aEvent.getData());
				}
				break;
			case GO_TO_ADD_XMPP_BUDDY_SCREEN:
				if (aEvent.getData() != null) {
					mCoordinator.flow((Bundle) aEvent.getData()).goTo(EScreenList.XMPP_BUDDY_ADD);
				}
				break;
			case SHOW_TOAST:
				// The data may be a text or a string resource id; any other type shows nothing.
				if (aEvent.getData() instanceof String) {
					toastLong((String) aEvent.getData());
				} else if (aEvent.getData() instanceof Integer) {
					toastLong(getString((Integer) aEvent.getData()));
				}
				break;
			case GO_TO_CHAT_ROOM_SCREEN:
				// The data must be a non-null Long chat room id, which is unboxed here and passed
				// as CHAT_ROOM.
				long id = (Long) aEvent.getData();
				Bundle args = new Bundle(1);
				args.putLong("CHAT_ROOM", id);
				mCoordinator.flow().withBundle(args).goTo(EScreenList.CONVERSATION);
				break;
			case UPDATE_FAB:
				updateNewConversationFab();
				break;
      case SHOW_SMS_PICKER:
        showSMSPicker();
        break;
			case SHOW_CONTACT_PICKER:
				showContactPicker();
				break;
			default:
				break;
		}
	}

	private void updateSwipeToRefreshLayout() {
		// The spinner is reset before the enabled state changes, so it does not stay visible after
		// leaving the rooms tab.
		mSwipeRefreshLayout.setRefreshing(false);
		mSwipeRefreshLayout.setEnabled(getPresenter().isSessionTypeChatRoom());
		mSwipeRefreshLayout.setOnRefreshListener(() -> {
			Log.d(TAG, "onRefresh: ");
			// The spinner is forced off after 2000 ms even if the refresh is still running;
			// SESSIONS_UPDATED may stop it sooner.
			post(() -> mSwipeRefreshLayout.setRefreshing(false), 2000);
			getPresenter().refreshConversations();
		});
	}

	@SuppressLint("RestrictedApi")
	private void updateNewConversationFab() {
		// Tablet outside the rooms tab: hidden, because the toolbar "new" item is kept there
		// instead. Phone: always shown. Tablet rooms tab: shown, because it opens the room menu.
		if (isInTabletMode() &&	(getPresenter().getCurrentFilterType() != ConversationListDataProvider.FilterType.CHAT_ROOM)) {
			mNewConversationFab.setVisibility(View.GONE);
		} else {
			mNewConversationFab.setVisibility(View.VISIBLE);
		}
	}

	protected void newImAction() {
		// The action depends on the tab. People opens the buddy picker. SMS checks connectivity
		// and accounts. Rooms toggles the join/create menu.
		switch (getPresenter().getCurrentFilterType()) {
			case IM:
				showBuddyPicker(null);
				break;
			case SMS:
				if (getPresenter().isWifiOnlyRegistration() && getPresenter().noWiFiConnectivity()) {
					showDialog(DIALOG_WIFI_WARNING);
					return;
				}

				// No SMS account shows a toast. One account goes to the presenter's permission
				// check before the picker. More than one opens account selection, whose result
				// returns through onNewMessage.
				int noOfAccounts = getPresenter().getNoOfSMSAccounts();
				if (noOfAccounts == 0) {
					Toast.makeText(getActivity(), R.string.tNoActiveSmsAccount, Toast.LENGTH_LONG).show();
				} else if (noOfAccounts == 1) {
					getPresenter().checkPermissionsAndShowSmsPicker();
				} else {
					showScreenForResult(
							EScreenList.ACCOUNT_SELECT,
							8,
							getPresenter().getSelectSMSAccountData());
				}
				break;
			case CHAT_ROOM:
        // showFabMenu hides this button while the menu is open, so the open branch is the usual
        // path here.
        if (mFabMenuVisible) {
        	mFabMenuVisible = false;
        } else {
        	mFabMenuVisible = true;
        	showFabMenu();
				}
        break;
		}
	}

  private void showFabMenu() {
  	mFabMenuVisible = true;
		// ViewPropertyAnimator keeps one listener per view, so setting it here replaces any
		// listener left by hideFabMenu. Without that, a stale end callback could hide the overlay
		// just after it appears.
		mFabOverlay.animate().alpha(1).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				mFabOverlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});

  	// The join button rises by one list item height above its resting place.
  	float distance = getResources().getDimension(R.dimen.list_item_size);

		mJoinRoomFab.animate().translationY(-distance).setListener(new Animator.AnimatorListener() {
			@SuppressLint("RestrictedApi")
			@Override
			public void onAnimationStart(Animator animator) {
				// The new button is swapped for the two room buttons as the slide starts, so the
				// rooms tab never shows all three together.
				mNewConversationFab.setVisibility(View.GONE);
				mJoinRoomFab.setVisibility(View.VISIBLE);
				mCreateRoomFab.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				mJoinDesc.setVisibility(View.VISIBLE);
				mCreateDesc.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
	}

  private void hideFabMenu() {
  	// When the menu is already closed this does nothing, so tab changes, back presses and button
  	// clicks can call it without checking.
  	if (mFabMenuVisible) {
  		mFabMenuVisible = false;

			mJoinRoomFab.animate().translationY(0).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
					// The overlay stays visible during the slide back, and the labels hide first
					// so they do not float beside moving buttons.
					mFabOverlay.setVisibility(View.VISIBLE);
					mJoinDesc.setVisibility(View.GONE);
					mCreateDesc.setVisibility(View.GONE);
				}

				@SuppressLint("RestrictedApi")
				@Override
				public void onAnimationEnd(Animator animator) {
					mFabOverlay.setVisibility(View.GONE);
					mJoinRoomFab.setVisibility(View.GONE);
					mCreateRoomFab.setVisibility(View.GONE);
					// Instead of simply showing it, the new button is restored through the
					// tablet/tab rule, so a tab change during the animation is honored.
					updateNewConversationFab();
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});

			// The overlay fades in parallel with the slide. Either end callback may hide it, and
			// both set the same value.
			mFabOverlay.animate().alpha(0).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					mFabOverlay.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});
		}
	}

	@MainThread
	@Override
	public void onNewMessage(@NonNull Bundle aData, @NonNull IScreenEnum aScreen) {
		super.onNewMessage(aData, aScreen);

		// A buddy picker result becomes a new conversation. The chat type comes from how many ids
		// there are and the type of the first participant only.
		if (aScreen.equals(EScreenList.BUDDY_PICKER)) {
			ArrayList<String> buddyIds = aData.getStringArrayList("BUDDY_IDS");
			// Validation runs before the null/empty check below; an invalid list shows a toast and
			// stops.
			if (!getPresenter().isBuddyListValid(buddyIds)) {
				Toast.makeText(getActivity(), R.string.tUnableToCreateSessionForBuddies, Toast.LENGTH_SHORT).show();
				return;
			}
			Bundle conversationData = new Bundle();
			conversationData.putStringArrayList("BUDDY_IDS", buddyIds);
			ChatType type = ChatType.INVALID;

			if (buddyIds == null || buddyIds.isEmpty()) {
				return;
			}

			Participant firstParticipant = new Participant(buddyIds.get(0));
			Participant.EParticipantType participantType = firstParticipant.getType();
			if (participantType == null) {
				return;
			}

			// One SIP id gives SIP, one XMPP id gives XMPP. Two or more give the matching group
			// type; for SIP an error is logged, but navigation still goes ahead. Any other
			// participant type keeps INVALID.
			if (buddyIds.size() == 1) {
				if (participantType == Participant.EParticipantType.SIP) {
					type = ChatType.SIP;
				} else if (participantType == Participant.EParticipantType.XMPP) {
					type = ChatType.XMPP;
				}
			} else {
				if (participantType == Participant.EParticipantType.SIP) {
					type = ChatType.GROUPCHAT_SIP;
					Log.e(TAG, "SIP Group chat not supported");
				} else if (participantType == Participant.EParticipantType.XMPP) {
					type = ChatType.GROUPCHAT_XMPP;
				}
			}

			conversationData.putSerializable("CONVERSATION_TYPE", type.getTypeId());
			// The opaque bundle is the one showBuddyPicker sent out; shared text inside it seeds
			// the message box of the new conversation.
			Bundle opaqueBundle = aData.getBundle("KEY_OPAQUE_PAYLOAD_BUNDLE");
			if (opaqueBundle != null) {
				String textToShare = opaqueBundle.getString(ConversationListScreen.KEY_SHARE_TEXT_VALUE);
				if (!TextUtils.isEmpty(textToShare)) {
					conversationData.putString("KEY_TEXT_FOR_TEXT_EDIT", textToShare);
				}
			}
			mCoordinator.flow(conversationData).goTo(EScreenList.CONVERSATION);
		} else if (aScreen.equals(EScreenList.SMS_PICKER)) {
			// The account is read again here, because it could have gone away while the picker was
			// open.
			if (getPresenter().getNoOfSMSAccounts() > 0) {
				Bundle conversationData = new Bundle();
				// An SmsApi account opens an SMS_API conversation; any other account type opens
				// plain SMS.
				if (getPresenter().getSMSAccount().getType() == EAccountType.SmsApi) {
					conversationData.putInt("CONVERSATION_TYPE", ChatType.SMS_API.getTypeId());
				} else {
					conversationData.putInt("CONVERSATION_TYPE", ChatType.SMS.getTypeId());
				}
				conversationData.putString("KEY_ACCOUNT", getPresenter().getSMSAccount().getNickname());
				conversationData.putStringArrayList("SMS_CONTACT_IDS", aData.getStringArrayList("contacts_ids"));
				conversationData.putParcelableArrayList("RAW_SMS_NUMBERS", aData.getParcelableArrayList("selected_numbers"));
				mCoordinator.flow(conversationData).goTo(EScreenList.CONVERSATION);
			} else {
				toastLong(getString(R.string.tNoActiveSmsAccount));
			}
		} else if (aScreen == EScreenList.ACCOUNT_SELECT) {
			// A missing account id reaches the presenter as -1.
			final int accountId = aData.getInt("ACCOUNT_ID", -1);
			getPresenter().finishAccountSelection(accountId);
		} else if (aScreen == EScreenList.CONVERSATION) {
      // The conversation screen can ask the list to show a tab. Selecting it fires mTabListener,
      // which moves the presenter's filter.
      if (aData.containsKey("SESSION_TYPE")) {
        ConversationListDataProvider.FilterType type = (ConversationListDataProvider.FilterType) aData.getSerializable("SESSION_TYPE");
        if (type != null && getPresenter().getCurrentFilterType() != type) {
          TabLayout.Tab tab = getTabByFilterType(type);
          if (tab != null) {
            tab.select();
          }
        }
      }
      if (aData.containsKey("ACTION")) {
        // ACTION must hold a string when present, because equals is called on it directly. The
        // numeric id is matched as text by the adapter.
        if (aData.getString("ACTION").equals("SELECT_ACTIVE_CONVERSATION")) {
          long conversationId = aData.getLong("CONVERSATION_ID");
          Log.d(TAG, "selectById: " + conversationId);
          mAdapter.selectById(String.valueOf(conversationId));
        } else if (aData.getString("ACTION").equals("DESELECT_ALL_CONVERSATIONS")) {
          mAdapter.clearSelections();
          Log.d(TAG, "clear all conversations");
        }
      }
		} else if (aScreen.equals(EScreenList.CONTACT_PICKER)) {
			ArrayList<String> contactIds = aData.getStringArrayList("contacts_ids");
			// The picked contact ids go to the presenter's add-to-existing-contact flow, which
			// started from the popup menu.
			getPresenter().addContactDataToExistingContactSaga().contactSelected(contactIds);
		} else if (aScreen.equals(EScreenList.JOIN_CHAT_ROOM_SCREEN)) {
      ArrayList<String> joinedRooms = aData.getStringArrayList("JOINED_ROOMS");
      // Nothing is joined when the list is missing or empty.
      if (joinedRooms != null && !joinedRooms.isEmpty()) {
        getPresenter().joinSelectedRooms(joinedRooms);
      }
    }
	}

	@Override
	public void updateMenuItems(@NonNull android.view.Menu aMenu, String aInflationMode) {
		super.updateMenuItems(aMenu, aInflationMode);

		// A null or empty mode is treated like a normal or update inflation; any other mode leaves
		// the menu as the superclass made it.
		if (TextUtils.isEmpty(aInflationMode) || "MENU_INFLATION_NORMAL".equals(aInflationMode) || "MENU_INFLATION_UPDATE".equals(aInflationMode)) {
			// This mirrors updateNewConversationFab, so exactly one of the toolbar item and the
			// FAB offers "new". The item stays only on tablets outside the rooms tab.
			if (!isInTabletMode() || (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.CHAT_ROOM)) {
				aMenu.removeItem(R.id.conversation_list_new);
			}
			// Search is offered only for rooms, the only sessions the search handler queries.
			if (!getPresenter().isSessionTypeChatRoom()) {
				aMenu.removeItem(R.id.conversation_list_search);
			}
		}
	}

	@SuppressLint("RxSubscribeOnError")
	@MainThread
	@Override
	public boolean onMenuItemClick(MenuItem aItem) {
		if (aItem.getItemId() == R.id.conversation_list_new) {
			// This flag blocks a second menu click for 500 ms, much like the click throttling on
			// the floating buttons. The timer that resets it is held in the disposables, so
			// pausing clears it early, and onResume sets the flag back to true.
			if (mNewConversationEnabled) {
				mNewConversationEnabled = false;
				disposables.add(Observable.timer(500L, TimeUnit.MILLISECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(tick -> mNewConversationEnabled = true));
				newImAction();
			}
		} else if (aItem.getItemId() == R.id.conversation_list_search) {
			// The search item is consumed here; the "new" item falls through to the superclass
			// result after its action.
			mSearchView.open(true);
			return true;
		}

		return super.onMenuItemClick(aItem);
	}

	private void goToAddSipBuddy(@NonNull Bundle aData) {
		// Tablets open the contact editor as an overlay dialog with the data; phones navigate to
		// it.
		if (isInTabletMode()) {
			showDialog(CONTACT_EDIT_OVERLAY, aData);
		} else {
			mCoordinator.flow(aData).goTo(EScreenList.CONTACT_EDIT);
		}
	}

	private void showContactPicker() {
		Bundle conversationData = new Bundle(1);
		// Limits the contact picker to one choice; the pick returns through onNewMessage.
		conversationData.putInt("max_number_of_choices", 1);
		showScreenForResult(EScreenList.CONTACT_PICKER, 4, conversationData);
	}

	private void updateToolbarAndFilter() {
		Log.d(TAG, "updateToolbarAndFilter");
		// The tabs show only when the presenter allows the filter bar and the search view is
		// closed; an open search keeps them hidden.
		mTabWidget.setVisibility(getPresenter().isFilterBarVisible() && !mSearchView.isOpen() ? View.VISIBLE : View.GONE);

		int presenceIcon = getPresenter().getPresenceIcon();
		// A zero icon id means no presence icon. Tablets never show one in this toolbar.
		if (presenceIcon != 0 && !isInTabletMode()) {
			showPresenceIcon(presenceIcon);
		} else {
			hidePresenceIcon();
		}

		updateTitle();
		recolorToolbar();
	}

	/**
	 * setupTabs removes and re-adds listeners through this accessor, which needs the same instance
	 * each time.
	 */
	TabLayout.OnTabSelectedListener getTabListener() {
		return mTabListener;
	}

	/**
	 * Maps a selected tab to the presenter's filter using the FilterType stored in the tab's tag.
	 */
	private TabLayout.OnTabSelectedListener mTabListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			ConversationListDataProvider.FilterType filterType = (ConversationListDataProvider.FilterType) tab.getTag();
			// A tab without a filter tag is reported and ignored, leaving the presenter unchanged.
			if (filterType == null) {
				CrashInDebug.with(TAG, "Filter type is null.");
				return;
			}

			switch (filterType) {
        case IM:
        	// Leaving for a non-room tab closes the room menu, whose buttons belong only to the
        	// rooms tab.
        	hideFabMenu();
          break;
        case SMS:
        	hideFabMenu();
          break;
        case CHAT_ROOM:
          break;
        default:
          CrashInDebug.with(TAG, "Unexpected filter type: " + filterType);
          break;
			}

			// The filter is set first, because the refresh, menu and FAB updates after it all read
			// it.
			getPresenter().setCurrentFilterType(filterType);
			updateSwipeToRefreshLayout();
			invalidateMenu();
			updateNewConversationFab();
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			// do nothing
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			// do nothing
		}
	};

	protected void setupTabs() {
		// The listener is detached before rebuilding and re-attached last. The select() calls
		// below then only mirror the presenter's filter and do not feed back into it.
		getTabWidget().removeAllTabs();
		getTabWidget().removeOnTabSelectedListener(getTabListener());

		// Tabs are added in a fixed order of people, SMS, rooms, and each only when the presenter
		// shows it. The tab matching the current filter is selected.
		if (getPresenter().isImTabVisible()) {
			TabLayout.Tab imTab = getTabWidget().newTab().setText(getString(R.string.tPeople)).setTag(ConversationListDataProvider.FilterType.IM);
			getTabWidget().addTab(imTab);
			if (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.IM) {
				imTab.select();
			}
		}

		if (getPresenter().isSMSTabVisible()) {
			TabLayout.Tab smsTab = getTabWidget().newTab().setText(getString(R.string.tSMS)).setTag(ConversationListDataProvider.FilterType.SMS);
			getTabWidget().addTab(smsTab);
			if (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.SMS) {
				smsTab.select();
			}
		}

		if (getPresenter().isChatRoomTabVisible()) {
			TabLayout.Tab chatRoomsTab = getTabWidget().newTab().setText(getString(R.string.tRooms)).setTag(ConversationListDataProvider.FilterType.CHAT_ROOM);
			getTabWidget().addTab(chatRoomsTab);
			if (getPresenter().getCurrentFilterType() == ConversationListDataProvider.FilterType.CHAT_ROOM) {
				chatRoomsTab.select();
			}
		}

		recolorTabs();

		getTabWidget().addOnTabSelectedListener(getTabListener());
	}

	void recolorTabs() {
		// Branding for TabLayout is applied to this widget after all tabs exist, so new tabs get
		// it too.
		AbstractCustomizer customizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(TabLayout.class);
		customizer.setTarget(getTabWidget());
		customizer.applyChanges();
	}

	@Nullable
	private TabLayout.Tab getTabByFilterType(@NonNull ConversationListDataProvider.FilterType aFilterType) {
		// Tags are compared by identity, which works because FilterType values are enum constants.
		// It returns null when that tab is not shown.
		for (int i = 0; i < mTabWidget.getTabCount(); i++) {
			TabLayout.Tab tab = mTabWidget.getTabAt(i);
			if (tab != null && tab.getTag() == aFilterType) {
				return tab;
			}
		}

		return null;
	}

	TabLayout getTabWidget() {
		return mTabWidget;
	}

  private void showSMSPicker() {
    Bundle conversationData = new Bundle();
    // The SMS picker allows one recipient, and its result is handled in onNewMessage.
    conversationData.putInt("max_number_of_choices", 1);
    showScreenForResult(EScreenList.SMS_PICKER, conversationData);
  }

	protected void showBuddyPicker(@Nullable Bundle aOpaqueBundle) {
		// When the rooms tab exists, the picker is limited to one buddy, and a bundle is created
		// if none was given. Otherwise the bundle, possibly null, is passed on unchanged and
		// several buddies may be picked, which leads to group chat in onNewMessage. The caller's
		// bundle is changed in place.
		if (getPresenter().isChatRoomTabVisible()) {
			if (aOpaqueBundle == null) {
				aOpaqueBundle = new Bundle();
			}

			aOpaqueBundle.putInt("max_number_of_choices", 1);
		}
		showScreenForResult(EScreenList.BUDDY_PICKER, aOpaqueBundle);
	}

	private void hidePresenceIcon() {
		Log.d(TAG, "hidePresenceIcon");

		// Icon, up affordance and click handler are all removed, so no stale presence handler
		// stays on the toolbar.
		mToolbar.setNavigationIcon(null);
		if (getActivity().getSupportActionBar() != null) {
			getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		mToolbar.setNavigationOnClickListener(null);
	}

	@Override
	public boolean onBackPressed(boolean aSystem) {
		// While the room menu is open, back closes it and is consumed; otherwise the superclass
		// handles it.
		if (!mFabMenuVisible) {
			return super.onBackPressed(aSystem);
		} else {
			hideFabMenu();
			return true;
		}
	}

	private void showPresenceIcon(int aIconResId) {
		Log.d(TAG, "showPresenceIcon");

		if (getActivity().getSupportActionBar() != null) {
			getActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Tapping the navigation icon tells the presenter, which may answer with
		// OPEN_PRESENCE_CHANGE_SCR.
		mToolbar.setNavigationOnClickListener(v -> getPresenter().presenceIconClicked());
		mToolbar.setNavigationIcon(aIconResId);
		mToolbar.setNavigationContentDescription(R.string.tChangeYourPresenceStatus);
	}

	@MainThread
	@Override
	public void onSaveState(@NonNull Bundle aOutState) {
		// Only the current tab's scroll state goes into the bundle, under that tab's key; the
		// other tabs' positions are not saved here.
		switch (getPresenter().getCurrentFilterType()) {
			case IM:
				aOutState.putParcelable(KEY_LAYOUT_STATE_IM_TAB, mLayoutManager.onSaveInstanceState());
				break;
			case SMS:
				aOutState.putParcelable(KEY_LAYOUT_STATE_SMS_TAB, mLayoutManager.onSaveInstanceState());
				break;
			case CHAT_ROOM:
				aOutState.putParcelable(KEY_LAYOUT_STATE_CHAT_ROOMS_TAB, mLayoutManager.onSaveInstanceState());
				break;
		}
		aOutState.putBundle(KEY_ADAPTER_STATE, mAdapter.saveState());
		aOutState.putBundle(SEARCH_STATE, mSearchView.saveState());
		// The superclass saves last, after this screen's keys are in the bundle.
		super.onSaveState(aOutState);
	}

	@MainThread
	@Override
	public void onRestoreState(@NonNull Bundle aSavedInstanceState) {
		// Filter type is read after the superclass restores, and it picks the key; a missing entry
		// leaves the list as it is.
		super.onRestoreState(aSavedInstanceState);

		Parcelable recyclerViewState = null;
		switch (getPresenter().getCurrentFilterType()) {
			case IM:
				recyclerViewState = aSavedInstanceState.getParcelable(KEY_LAYOUT_STATE_IM_TAB);
				break;
			case SMS:
				recyclerViewState = aSavedInstanceState.getParcelable(KEY_LAYOUT_STATE_SMS_TAB);
				break;
			case CHAT_ROOM:
				recyclerViewState = aSavedInstanceState.getParcelable(KEY_LAYOUT_STATE_CHAT_ROOMS_TAB);
				break;
		}
		if (recyclerViewState != null) {
			mLayoutManager.onRestoreInstanceState(recyclerViewState);
		}

		Bundle bundle = aSavedInstanceState.getBundle(KEY_ADAPTER_STATE);
		if (bundle != null) {
			mAdapter.restoreState(bundle);

			// On tablet, clear the selections unless an origin was passed in
			if (isInTabletMode())
				if (!aSavedInstanceState.containsKey("KEY_ORIGIN")) {
					mAdapter.clearSelections();
				}
		}
		// Search text and open state come back from their own bundle.
		mSearchView.restoreState(aSavedInstanceState.getBundle(SEARCH_STATE));
	}

	private void hideTabWidget() {
		Bundle args = new Bundle();
		// The tabs slide up by their own height and become invisible once the animation ends, so
		// they take no touches while hidden.
		args.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true);
		AnimationUtils.animateViewUp(mTabWidget, -mTabWidget.getHeight(), args);
	}

	private void showTabWidget() {
		// Visibility is restored first so the slide down can be seen.
		mTabWidget.setVisibility(View.VISIBLE);
		AnimationUtils.animateViewDown(mTabWidget, -mTabWidget.getHeight());
	}

	class OnItemClickListener implements OnRecyclerItemClickListener {

		/**
		 * @param itemView View of item that was clicked on.
		 * @param adapterPosition position of item in the adapter.
		 */
		@Override
		public void onItemClick(View itemView, int adapterPosition) {
			// Only the adapter position goes to the presenter, which decides what opening the item
			// means.
			getPresenter().listItemClicked(adapterPosition);
		}
	}

	private class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

		/**
		 * Position captured at long-click time; SESSIONS_UPDATED closes the popup so this value
		 * does not outlive the rows it came from.
		 */
		private final int mIndex;

		private PopupMenuItemClickListener(int index) {
			mIndex = index;
		}

		@Override
		public boolean onMenuItemClick(MenuItem aItem) {
			// Each delete option goes through the confirmation dialog. The room delete adds its
			// own prompt, and the others use the default.
			if (aItem.getItemId() == R.id.chat_option_delete_im ||
          aItem.getItemId() == R.id.chat_option_delete_sms ||
          aItem.getItemId() == R.id.chat_option_delete_chat_room) {
				Bundle args = new Bundle(1);
				args.putInt(KEY_ACTIVE_ITEM_AT, mIndex);
        if (aItem.getItemId() == R.id.chat_option_delete_chat_room) {
          args.putInt(KEY_MESSAGE_ID, R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom);
        }
        showDialog(DELETE_DIALOG, args);
				return true;
			} else if (aItem.getItemId() == R.id.chat_option_leave_chat_room) {
        // Leaving a room deletes the session at once, with no confirmation.
        getPresenter().deleteSession(mIndex);
        return true;
      } else if (aItem.getItemId() == R.id.chat_option_archive_chat_room) {
        Bundle args = new Bundle(1);
        args.putInt(KEY_ACTIVE_ITEM_AT, mIndex);

        showDialog(ARCHIVE_DIALOG, args);
        return true;
      } else if (aItem.getItemId() == R.id.chat_option_view) {
				getPresenter().viewContactForSession(mIndex);
				return true;
			} else if (aItem.getItemId() == R.id.chat_option_add_buddy) {
				getPresenter().handleSaveBuddy(mIndex);
				return true;
			} else if (aItem.getItemId() == R.id.chat_option_add_contact) {
				getPresenter().handleSaveContact(mIndex);
				return true;
			} else if (aItem.getItemId() == R.id.chat_option_add_to_existing) {
				getPresenter().addContactDataToExistingContactSaga().conversationSelectedAndPopupItemClicked(mIndex);
				return true;
			} else if (aItem.getItemId() == R.id.chat_option_force_offline) {
				getPresenter().forceOffline(mIndex);
				return true;
			}

			// False leaves unknown items to the popup's default handling.
			return false;
		}
	}

	/**
	 * Removes options that do not apply before the popup shows. Each check is made per item
	 * position or for the current tab type.
	 */
	private class PopupMenuAdjuster implements Consumer<android.view.Menu> {

		private final int mIndex;

		private PopupMenuAdjuster(int index) {
			mIndex = index;
		}

		@Override
		public void accept(android.view.Menu aMenu) {
			// View, archive and force offline are removed in every case.
			aMenu.removeItem(R.id.chat_option_view);
			// IM and SMS delete depend on the current tab's session type, not on the row; room
			// delete and leave depend on the row.
			if (!getPresenter().isSessionTypeIM()) {
				aMenu.removeItem(R.id.chat_option_delete_im);
			}
			if (!getPresenter().isSessionTypeSMS()) {
				aMenu.removeItem(R.id.chat_option_delete_sms);
			}
      if (!getPresenter().shouldShowDeleteChatRoom(mIndex)) {
        aMenu.removeItem(R.id.chat_option_delete_chat_room);
      }
      aMenu.removeItem(R.id.chat_option_archive_chat_room);
      if (!getPresenter().shouldShowLeaveChatRoom(mIndex)) {
        aMenu.removeItem(R.id.chat_option_leave_chat_room);
      }
			if (!getPresenter().canSaveBuddy(mIndex)) {
				aMenu.removeItem(R.id.chat_option_add_buddy);
			}
			if (!getPresenter().canSaveContact(mIndex)) {
				aMenu.removeItem(R.id.chat_option_add_contact);
			}
			if (!getPresenter().canAddToExisting(mIndex)) {
				aMenu.removeItem(R.id.chat_option_add_to_existing);
			}
			aMenu.removeItem(R.id.chat_option_force_offline);
		}
	}

	class OnItemLongClickListener implements OnRecyclerItemLongClickListener {

		@Override
		public void onItemLongClick(View itemView, int adapterPosition) {
			// The popup is shown only on phones; on tablets a long-click does nothing here.
			if (!isInTabletMode()) {
				showPopupMenu(R.menu.chat_list_operations, itemView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, new PopupMenuAdjuster(adapterPosition),
						new PopupMenuItemClickListener(adapterPosition));
			}
		}
	}
}
