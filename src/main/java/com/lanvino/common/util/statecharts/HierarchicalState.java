/*
 * Adds substates and an optional start pseudo state to State. mChildren is filled by the State
 * constructor and mStart by the PseudoState constructor.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite state. Entered as the target of a transition, it goes on into the target of its
 * start pseudo state or, when it has none, of its own transition without event into one of its
 * substates. Its transitions apply in every substate that has none for the same event.
 */
public class HierarchicalState extends State {

    final List<State> mChildren = new ArrayList<>();
    PseudoState mStart;

    public HierarchicalState(Context context, String name, HierarchicalState parent, Action entryAction, Action doAction, Action exitAction) {
        super(context, name, parent, entryAction, doAction, exitAction);
    }

    /** The transition this state takes on default entry, or null. */
    Transition getDefaultTransition(Metadata data, Parameter param) {
        // A start pseudo state takes precedence, and its transition is chosen with guards; the
        // result is null when none accepts.
        if (mStart != null) {
            return mStart.getCompletionTransition(data, param);
        }
        for (Transition t : mTransitions) {
            // This fallback ignores guards and takes the first eventless transition whose target
            // lies strictly inside this state.
            if (t.mEvent == null && t.mTarget != this && t.mTarget.isInside(this)) {
                return t;
            }
        }
        return null;
    }
}
