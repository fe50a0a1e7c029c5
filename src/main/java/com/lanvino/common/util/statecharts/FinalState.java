/*
 * A State with no entry, do or exit action. It only passes its name and parent to State, which
 * adds it to the parent's children.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;

/**
 * The end of its parent: entering it completes the parent, which then takes its transition
 * without event that leads out of it. The final state of the statechart itself ends the chart.
 */
public class FinalState extends State {

    public FinalState(Context context, String name, HierarchicalState parent) {
        super(context, name, parent, null, null, null);
    }
}
