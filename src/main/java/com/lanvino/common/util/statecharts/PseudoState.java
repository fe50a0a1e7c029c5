/*
 * Start pseudo state that registers itself as its parent's mStart, which
 * HierarchicalState.getDefaultTransition consults first.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;

/**
 * A pseudo state; type 1 is the start state of its parent, left at once by its transition
 * without event.
 */
public class PseudoState extends State {

    public static final int PSEUDOSTATE_START = 1;

    public PseudoState(Context context, String name, HierarchicalState parent, int type) throws StatechartException {
        super(context, name, parent, null, null, null);
        if (type != PSEUDOSTATE_START) {
            throw new StatechartException("Unknown pseudo state type " + type + " of " + name);
        }
        // Each parent takes at most one start state. The parent must not be null, since it is
        // dereferenced here.
        if (parent.mStart != null) {
            throw new StatechartException(parent + " has a start state already: " + parent.mStart);
        }
        parent.mStart = this;
    }
}
