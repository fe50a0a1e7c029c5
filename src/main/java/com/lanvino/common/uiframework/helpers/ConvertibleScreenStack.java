/*
 * Contract for screen back stacks whose content can be saved as a plain list and put back.
 * saveState copies the screens into a ConvertibleScreenStackState, and restoreState replaces the
 * stack's content with such a state.
 */
package com.lanvino.common.uiframework.helpers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.screens.IScreenEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A back stack of screens that can be turned into a state object and rebuilt from it.
 */
public interface ConvertibleScreenStack {

    void push(@NonNull IScreenEnum screen);

    /**
     * Removes and returns the top screen, or null when the stack is empty.
     */
    @Nullable
    IScreenEnum pop();

    /**
     * The top screen, or null when the stack is empty.
     */
    @Nullable
    IScreenEnum peek();

    /**
     * The screens the user can get back to at once (for a pager: the latest screen of each tab),
     * or null when the stack is empty.
     */
    @Nullable
    IScreenEnum[] peekAllInteractive();

    @NonNull
    ConvertibleScreenStackState saveState();

    /**
     * Takes a state produced by saveState; PagerBackStack treats null as an empty stack.
     */
    void restoreState(@Nullable ConvertibleScreenStackState state);

    /**
     * The screens of a stack, bottom first.
     */
    final class ConvertibleScreenStackState {

        @NonNull
        public final List<IScreenEnum> screens;

        public ConvertibleScreenStackState(@NonNull List<IScreenEnum> screens) {
            // Copies the list, so later pushes and pops on the stack, or changes to the caller's
            // list, leave a saved state as it was.
            this.screens = new ArrayList<>(screens);
        }
    }
}
