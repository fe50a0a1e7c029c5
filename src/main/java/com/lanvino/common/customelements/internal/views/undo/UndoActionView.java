/*
 * A horizontal bar holding a message and a button, both built in code; UndoActionHandler sets
 * their text, colours and click handling through the package-private getters.
 */
package com.lanvino.common.customelements.internal.views.undo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar at the bottom of an activity that tells of an action just done and offers to undo it;
 * driven by an {@link UndoActionHandler}.
 */
public class UndoActionView extends LinearLayout {

    public interface UndoActionListener {

        void onUndoClicked();

        /**
         * The bar went away without undo being clicked.
         */
        void onUndoHidden();
    }

    private final TextView mMessage;
    private final Button mButton;

    public UndoActionView(@NonNull Context context) {
        this(context, null);
    }

    public UndoActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mMessage = new TextView(context);
        mButton = new Button(context);
        // Width 0 with weight 1 gives the message all the space the button leaves, so a long
        // message wraps instead of pushing the button off.
        addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Starts GONE, so the handler's isHidden is true until show is called.
        setVisibility(GONE);
    }

    @NonNull
    TextView getMessageView() {
        return mMessage;
    }

    @NonNull
    Button getButton() {
        return mButton;
    }
}
