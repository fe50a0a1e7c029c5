// Stand-in for com.seraphim.chips.ChipsView of the "chips" view library, which no registry here
// serves. A row of chips followed by a text field, scrolling sideways: addChip shows an entry as a
// chip (its text is the entry's toString()), a tap on a chip removes it, and the listener hears of
// each chip added or removed, of the text typed and of the keyboard's action key.
package com.seraphim.chips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

public class ChipsView<T> extends HorizontalScrollView {

    /** ONLY_SUGGESTIONS: chips come only from addChip; typed text stays a filter, never a chip. */
    public enum Mode {
        ONLY_SUGGESTIONS
    }

    private final LinearLayout mRow;
    private final EditText mEditText;
    private final List<Chip<T>> mChips = new ArrayList<>();
    private final List<View> mChipViews = new ArrayList<>();
    private ChipsListener<T> mListener;

    public ChipsView(Context context) {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setMinWidth(Math.round(120 * getResources().getDisplayMetrics().density));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mListener != null) {
                    mListener.onTextChanged(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditText.setOnEditorActionListener((v, actionId, event) -> mListener != null && mListener.onEditorAction(v, actionId, event));
        mRow.addView(mEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mRow);
    }

    /** ONLY_SUGGESTIONS, the one mode there is, is how this view always works. */
    public void setMode(Mode mode) {
    }

    public void setHint(@StringRes int hint) {
        mEditText.setHint(hint);
    }

    public void setChipsListener(ChipsListener<T> listener) {
        mListener = listener;
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public List<Chip<T>> getChips() {
        return Collections.unmodifiableList(mChips);
    }

    public void addChip(T entry) {
        Chip<T> chip = new Chip<>(String.valueOf(entry), entry);
        View view = chipView(chip);
        mChips.add(chip);
        mChipViews.add(view);
        mRow.addView(view, mRow.getChildCount() - 1);
        if (mListener != null) {
            mListener.onChipAdded(chip);
        }
    }

    /** Removes the first chip whose entry matches the given one. */
    public void removeChipBy(T entry, BiPredicate<T, T> matches) {
        for (int i = 0; i < mChips.size(); i++) {
            if (matches.test(mChips.get(i).getEntry(), entry)) {
                removeChipAt(i);
                return;
            }
        }
    }

    public void clearAllChips() {
        while (!mChips.isEmpty()) {
            removeChipAt(mChips.size() - 1);
        }
    }

    private void removeChipAt(int index) {
        Chip<T> chip = mChips.remove(index);
        mRow.removeView(mChipViews.remove(index));
        if (mListener != null) {
            mListener.onChipDeleted(chip);
        }
    }

    private View chipView(Chip<T> chip) {
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(8 * density);
        TextView view = new TextView(getContext());
        view.setText(chip.label);
        view.setTextColor(Color.WHITE);
        view.setPadding(2 * pad, pad / 2, 2 * pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.DKGRAY);
        background.setCornerRadius(2 * pad);
        view.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        params.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(params);
        view.setOnClickListener(v -> removeChipAt(mChipViews.indexOf(v)));
        return view;
    }
}
