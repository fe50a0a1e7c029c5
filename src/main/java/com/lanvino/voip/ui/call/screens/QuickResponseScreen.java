/*
 * Lets a user answer a call with a canned or typed text message. It reads a chat-info Bundle from
 * the start state, shows the presenter's responses through an IconizedListAdapter, and publishes a
 * copy of that Bundle with the chosen text under "INPUT_TEXT". A list tap, the send button, or a
 * done, next or Enter editor action all end in publishResult. On a locked device the hosting
 * window is raised over the keyguard and typing is disabled, while a text watcher caps the draft
 * length and keeps the send button in step.
 */
package com.lanvino.voip.ui.call.screens;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.TextWatcherAdapter;
import com.lanvino.common.util.im.SdkStringCutter;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.QuickResponsePresenter;

/**
 * Screen that shows the list of quick responses.
 * User can select an existing response, and/or type a custom message.
 * Screen publishes a result with {@link Bundle} containing chat info.
 */
@Layout(R.layout.call_quick_responses)
public class QuickResponseScreen extends AbstractScreen<QuickResponsePresenter> implements OnRecyclerItemClickListener {
  /**
   * Callers must place the chat-info Bundle under this key in the start state; onCreate throws if
   * a non-null state lacks it.
   */
  static final String KEY_CHAT_INFO = "CHAT_INFO";
  /**
   * Holds the typed draft between onSaveState and onRestoreState.
   */
  private static final String KEY_TEXT_STATE = "KEY_TEXT_STATE";

  /**
   * Set from the start state and cleared in onDestroy; each result is a fresh Bundle copied from
   * it after INPUT_TEXT is written.
   */
  private Bundle mChatInfo;

  private IconizedListAdapter mAdapter;

  @InjectView(R.id.quick_responses_list)
  private RecyclerView mList;

  @InjectView(R.id.quick_responses_custom)
  private EditText mCustomMessageField;

  @Clickable
  @ColorView(back = ESetting.ColorCallSelection)
  @InjectView(R.id.quick_responses_send)
  private ImageView mSendButton;

  @Override
  public void onPresenterEvent(@NonNull PresenterEvent event) {
    QuickResponsePresenter.Events type = (QuickResponsePresenter.Events) event.getType();
    // Only RESPONSES_CHANGED is acted on; any other event type falls through the switch unhandled.
    switch (type) {
      case RESPONSES_CHANGED:
        mAdapter.notifyDataChanged();
        break;
    }
  }

  @NonNull
  @Override
  public Class<? extends QuickResponsePresenter> getPresenterClass() {
    return QuickResponsePresenter.class;
  }

  @Override
  public String getTitle() {
    return getString(R.string.tQuickResponses);
  }

  @Override
  @MainThread
  public void onCreate(@Nullable Bundle state) {
    super.onCreate(state);

    KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
    // The flags go on whichever window hosts the screen: the holder dialog's window when shown
    // inside a dialog, otherwise the activity's.
    if (keyguardManager.isKeyguardLocked()) {
      Window window;
      if (isInsideDialog() && getScreenHolderDialog() != null) {
        window = getScreenHolderDialog().getWindow();
      } else {
        window = getActivity().getWindow();
      }
      if (window != null) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }


    // A null state carries no chat info, so the screen closes its holder dialog if it has one and
    // skips all setup; mAdapter then stays null, which onDestroy checks for.
    if (state == null) {
      if (isInsideDialog()) {
        dismissScreenHolderDialog();
      }
      return;
    }

    mChatInfo = state.getParcelable(KEY_CHAT_INFO);
    if (mChatInfo == null) {
      throw new IllegalArgumentException("Place an android.os.Bundle with chat info into the '" + KEY_CHAT_INFO + "' value");
    }

    mAdapter = new IconizedListAdapter();
    // The presenter is also the adapter's data source, so getItemAt(position) in onItemClick reads
    // the same list the adapter displays.
    mAdapter.setDataProvider((ISimpleDataProvider) getPresenter());
    mAdapter.setOnItemClickListener(this);
    mList.setAdapter(mAdapter);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));

    // Sets the button for the current, normally empty, text; from here on the watcher refreshes it
    // after each edit.
    updateSendButton();
    mCustomMessageField.addTextChangedListener(mCustomMessageWatcher);

    mCustomMessageField.setOnEditorActionListener((v, actionId, event) -> {
      boolean handled = false;
      // A hardware Enter key counts as a send even when actionId is neither DONE nor NEXT.
      if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
        handled = true;
      }

      if (actionId == EditorInfo.IME_ACTION_DONE
          || actionId == EditorInfo.IME_ACTION_NEXT
          || handled) {
        // Blank or whitespace-only text is not sent; returning false lets the editor handle the
        // action normally.
        if (!mCustomMessageField.getText().toString().trim().isEmpty()) {
          sendResponse();
          hideKeyboard();
          return true;
        }
      }
      return false;
    });

    // Only typing is blocked while locked; the canned responses in the list can still be picked.
    if (keyguardManager.isKeyguardLocked()){
      mCustomMessageField.setEnabled(false);
      mCustomMessageField.setHint(R.string.tCallQuickResponsesErrorHint);
    }
  }

  @Override
  @MainThread
  public void onClick(@NonNull View v) {
    super.onClick(v);

    if (v.getId() == R.id.quick_responses_send) {
      sendResponse();
    }
  }

  @Override
  public void onItemClick(View view, int position) {
    String message = getPresenter().getItemAt(position).name;
    // The picked response's name overwrites INPUT_TEXT in mChatInfo, so the result holds the list
    // text rather than any typed draft.
    mChatInfo.putString("INPUT_TEXT", message);
    publishResult(new Bundle(mChatInfo));
  }

  private void sendResponse() {
    // Sends the field text untrimmed; blank text is kept out by the editor-action check and by
    // updateSendButton disabling the button.
    String message = mCustomMessageField.getText().toString();
    mChatInfo.putString("INPUT_TEXT", message);
    publishResult(new Bundle(mChatInfo));
  }

  private void updateSendButton() {
    if (mCustomMessageField.getText().toString().trim().isEmpty()) {
      mSendButton.setEnabled(false);
    } else {
      mSendButton.setEnabled(true);
    }
  }

  @Override
  @MainThread
  public void onDestroy(boolean finishing) {
    super.onDestroy(finishing);

    mCustomMessageField.removeTextChangedListener(mCustomMessageWatcher);
    if (mAdapter != null) {
      mAdapter.setOnItemClickListener(null);
    }
    mChatInfo = null;

    destroyPresenter();
  }

  @Override
  @MainThread
  @CallSuper
  public void onSaveState(@NonNull Bundle state) {
    // setText in onRestoreState re-runs the watcher, so a restored draft is re-capped and the send
    // button refreshed.
    state.putString(KEY_TEXT_STATE, mCustomMessageField.getText().toString());
    super.onSaveState(state);
  }

  @Override
  @MainThread
  @CallSuper
  public void onRestoreState(@NonNull Bundle state) {
    super.onRestoreState(state);

    String customInput = state.getString(KEY_TEXT_STATE);
    mCustomMessageField.setText(customInput);
  }

  private TextWatcherAdapter mCustomMessageWatcher = new TextWatcherAdapter() {
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
      // This only warns; the cut happens in afterTextChanged, where the Editable may be changed in
      // place. Pasting past MAX_IM_MESSAGE_LENGTH shows the toast, then the text is truncated to
      // the limit, and the watcher's second pass finds it within range.
      if (mCustomMessageField.getText().length() > GlobalConstants.MAX_IM_MESSAGE_LENGTH) {
        toastLong(R.string.tMaxMeassage);
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
      if (s.length() > GlobalConstants.MAX_IM_MESSAGE_LENGTH) {
        SdkStringCutter.INSTANCE.truncate(s, GlobalConstants.MAX_IM_MESSAGE_LENGTH);
      }
      updateSendButton();
    }
  };
}
