/*
 * Hierarchical state named Active under the given parent, created with its own new entry and exit
 * actions and null as the fifth constructor argument; the context goes through to
 * HierarchicalState unchanged.
 */
package com.lanvino.common.controller.accounts_old.registration.states;

import android.content.Context;

import com.lanvino.common.controller.accounts_old.registration.actions.ActiveEntryAction;
import com.lanvino.common.controller.accounts_old.registration.actions.ActiveExitAction;
import com.lanvino.common.util.statecharts.HierarchicalState;

/**
 * The Active state of a registration statechart: every state of a logged-in account lies in it.
 */
public class ActiveState extends HierarchicalState {

    public ActiveState(Context context, HierarchicalState parent) {
        super(context, "Active", parent, new ActiveEntryAction(), null, new ActiveExitAction());
    }
}
