/*
 * A horizontal bar with a single-line EditText and a clear button, built in code and hidden until
 * opened. While the view is open, typing schedules a search on the view's message queue, and each
 * key restarts the delay. The clear button empties the field, or closes the view when the field is
 * already empty. The open state lives in a BehaviorSubject so it can be both read and observed,
 * and saveState and restoreState carry the open flag and the text across recreation.
 */
package com.lanvino.common.uireusable;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A search field that opens over a list: while open, what is typed is searched for after the
 * delayed search interval (0: at once), and closing clears the search.
 */
public class CustomSearchView extends LinearLayout {

    public interface EventHandler {

        void searchFor(String searchString);

        void onClear();

        void onOpened();

        void onClosed();
    }

    private static final String KEY_OPEN = "KEY_OPEN";
    private static final String KEY_SEARCH_STRING = "KEY_SEARCH_STRING";
    private static final int DEFAULT_DELAYED_SEARCH_INTERVAL_MS = 300;

    private final EditText mInput;
    /**
     * Starts at false and always holds a value, so isOpen can unbox getValue without a null check.
     */
    private final BehaviorSubject<Boolean> mIsOpen = BehaviorSubject.createDefault(false);
    @Nullable
    private EventHandler mEventHandler;
    private int mDelayedSearchInterval = DEFAULT_DELAYED_SEARCH_INTERVAL_MS;
    /**
     * Reads the text when it runs, not when it is posted, so a delayed search sees the latest
     * input; with no handler set it does nothing.
     */
    private final Runnable mSearch = () -> {
        if (mEventHandler != null) {
            mEventHandler.searchFor(getSearchString());
        }
    };

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mInput = new EditText(context);
        mInput.setSingleLine(true);
        addView(mInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        ImageButton clear = new ImageButton(context);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setBackground(null);
        clear.setOnClickListener(v -> {
            // The first tap on a filled field clears it and calls onClear; a second tap on the now
            // empty field closes the view.
            if (isEmpty()) {
                close();
            } else {
                // Emptying the field also fires the text watcher, so while the view is open a
                // search for the empty string follows.
                mInput.setText("");
                if (mEventHandler != null) {
                    mEventHandler.onClear();
                }
            }
        });
        addView(clear, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores text changes while the view is closed, such as close emptying the field
                // or setSearchString called before open.
                if (!isOpen()) {
                    return;
                }
                // Drops any pending search, so only the last key within the interval triggers one.
                // With 300 ms, keys at 0, 100 and 200 ms give a single search at 500 ms.
                removeCallbacks(mSearch);
                // With an interval of 0 or less, the search runs at once on every change.
                if (mDelayedSearchInterval <= 0) {
                    mSearch.run();
                } else {
                    postDelayed(mSearch, mDelayedSearchInterval);
                }
            }
        });
        setVisibility(GONE);
    }

    public void setEventHandler(@Nullable EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public int getDelayedSearchInterval() {
        return mDelayedSearchInterval;
    }

    /**
     * @param delayedSearchInterval milliseconds between the last key and the search; 0 searches
     *                              on every key
     */
    public void setDelayedSearchInterval(int delayedSearchInterval) {
        mDelayedSearchInterval = delayedSearchInterval;
    }

    /**
     * @param showKeyboard focus the field and show the keyboard
     */
    public void open(boolean showKeyboard) {
        // Only opening a closed view shows it and notifies the handler; calling open(true) again
        // only refocuses the field and shows the keyboard.
        if (!isOpen()) {
            setVisibility(VISIBLE);
            mIsOpen.onNext(true);
            if (mEventHandler != null) {
                mEventHandler.onOpened();
            }
        }
        if (showKeyboard) {
            mInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Empties the field and hides it.
     */
    public void close() {
        if (!isOpen()) {
            return;
        }
        // Cancels any pending delayed search, so none fires after the view closes.
        removeCallbacks(mSearch);
        // Marks the view closed before emptying the text, so the watcher skips that change and no
        // search for the empty string runs.
        mIsOpen.onNext(false);
        mInput.setText("");
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
        }
        // onClosed is called last, after the field is empty and the view is hidden.
        setVisibility(GONE);
        if (mEventHandler != null) {
            mEventHandler.onClosed();
        }
    }

    public boolean isOpen() {
        return mIsOpen.getValue();
    }

    @NonNull
    public Observable<Boolean> getIsOpenObservable() {
        return mIsOpen.distinctUntilChanged();
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(mInput.getText());
    }

    public void setSearchString(@Nullable String searchString) {
        mInput.setText(searchString);
        // Setting the text runs a search when the view is open; the cursor is then moved to the
        // end.
        mInput.setSelection(mInput.getText().length());
    }

    @NonNull
    private String getSearchString() {
        return mInput.getText().toString();
    }

    @NonNull
    public Bundle saveState() {
        Bundle state = new Bundle(2);
        state.putBoolean(KEY_OPEN, isOpen());
        state.putString(KEY_SEARCH_STRING, getSearchString());
        return state;
    }

    public void restoreState(@Nullable Bundle state) {
        if (state == null) {
            return;
        }
        // Reopens without the keyboard before setting the text, so the watcher sees the view open
        // and searches for the restored string.
        if (state.getBoolean(KEY_OPEN, false)) {
            open(false);
            setSearchString(state.getString(KEY_SEARCH_STRING, ""));
        } else {
            // A saved closed state closes this view; close returns at once if the view is already
            // closed.
            close();
        }
    }
}
