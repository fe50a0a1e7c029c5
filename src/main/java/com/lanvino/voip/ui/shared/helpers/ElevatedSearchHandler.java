/*
 * Drives a search bar overlay that appears and disappears with circular reveal animations. Its
 * views are injected by id from the screen's layout. The back button and close both empty the text
 * box and hide the layout. open reveals the layout and, 250 ms later, focuses the box and asks for
 * the soft keyboard. mOpen records the last open or close request for isOpen, and close cancels
 * the delayed keyboard task.
 */
package com.lanvino.voip.ui.shared.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * Reusable controller for elevated search
 */
public class ElevatedSearchHandler
{
    @InjectView(R.id.search_elevated_layout)
    private ViewGroup                   mSearchLayout;

    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.search_elevated_back)
    private ImageView                   mSearchBack;

    @InjectView(R.id.search_elevated_box)
    private EditText                    mSearchBox;

    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.search_elevated_clear)
    private ImageView                   mSearchClear;

    private AbstractScreen              mScreen;
    private Context                     context;

    private boolean mOpen;

    private Handler mHandler = new Handler();

    public ElevatedSearchHandler(final Context context, AbstractScreen screen)
    {
        this.context = context;
        mScreen = screen;

        // Fills the annotated fields from the screen's layout. When the search layout is absent no
        // click listeners are attached; open dereferences mSearchLayout, so it needs that layout
        // present.
        AnnotationParser.injectViews(this, mScreen.getLayout());

        if (mSearchLayout != null)
        {
            mSearchClear.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mSearchBox != null)
                    {
                        String str = mSearchBox.getText().toString();
                        // Text is reset only when there is any, so an already empty box triggers
                        // no text change.
                        if (!str.isEmpty())
                        {
                            mSearchBox.setText("");
                        }

                        if (context instanceof Activity)
                        {
                        }
                    }
                }
            });

            mSearchBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mOpen = false;

                    if (mSearchLayout != null)
                    {
                        // Reuses the clear button's handler to empty the box, then hides the
                        // layout with the reveal centered on the back button. For example, a
                        // button at x 16 and 48 px wide gives a center x of 40.
                        mSearchClear.performClick();
                        Point from = new Point((int) v.getX() + v.getWidth() / 2, (int) v.getY() + v.getHeight() / 2);
                        AnimationUtils.revealHideView(mSearchLayout, from);
                    }

                    if (context != null)
                    {
                        if (context instanceof Activity)
                        {
                        }
                    }
                }
            });
        }
    }

    public void updateClearButtonVisibility(CharSequence s)
    {
        if (mSearchClear != null)
        {
            // Whitespace-only text counts as empty and hides the button; s must not be null.
            if (s.toString().trim().isEmpty())
            {
                mSearchClear.setVisibility(View.GONE);
            }
            else
            {
                mSearchClear.setVisibility(View.VISIBLE);
            }
        }
    }

    public void open()
    {
        mOpen = true;

        // Skips the animation when the layout is already visible, but still schedules the
        // keyboard.
        if (mSearchLayout.getVisibility() != View.VISIBLE)
        {
            // The reveal grows from 70% across and halfway down; a 400x56 layout gives the point
            // (280, 28).
            Point puddle = new Point((int)(mSearchLayout.getWidth() * 0.7f), mSearchLayout.getHeight() / 2);
            AnimationUtils.revealShowView(mSearchLayout, puddle);
        }

        // The delay lets the reveal start before focus and keyboard are requested. close removes
        // this task, so a quick close does not bring the keyboard back.
        mHandler.postDelayed(mShowKeyboardRunnable, 250);
    }

    private Runnable mShowKeyboardRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                mSearchBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
            }
            catch (Exception e)
            {

            }
        }
    };

    public void close()
    {
        mOpen = false;

        mHandler.removeCallbacks(mShowKeyboardRunnable);

        if (context == null)
        {
            return;
        }

        // Only a visible layout is cleared and hidden, so closing twice does not rerun the hide
        // animation.
        if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE)
        {
            if (mSearchBox != null)
            {
                String str = mSearchBox.getText().toString();
                if (!str.isEmpty())
                {
                    mSearchBox.setText("");
                }
            }

            // Unlike open, the hide collapses toward the layout's center.
            Point puddle = new Point(mSearchLayout.getWidth() / 2, mSearchLayout.getHeight() / 2);
            AnimationUtils.revealHideView(mSearchLayout, puddle);
        }

        if (context != null)
        {
            if (context instanceof Activity)
            {
            }
        }
    }

    /**
     * This method and the two listener methods below assume the text box was injected.
     */
    public void clearText()
    {
        mSearchBox.setText("");
    }

    public void addTextChangedListener(TextWatcher listener)
    {
        mSearchBox.addTextChangedListener(listener);
    }

    public void removeTextChangedListener(TextWatcher listener)
    {
        mSearchBox.removeTextChangedListener(listener);
    }

    public void lockKeyboard()
    {
        // Returning true consumes every touch, so taps on the box do not reach the EditText until
        // unlockKeyboard removes the listener.
        mSearchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    public void unlockKeyboard()
    {
        mSearchBox.setOnTouchListener(null);
    }

    public boolean isOpen()
    {
        return mOpen;
    }
}
