/*
 * Leaf state that only forwards its arguments to State, which adds it to the parent's child list.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;

/**
 * A state without substates.
 */
public class SimpleState extends State {

    public SimpleState(Context context, String name, HierarchicalState parent, Action entryAction, Action doAction, Action exitAction) {
        super(context, name, parent, entryAction, doAction, exitAction);
    }
}
