package com.lanvino.common.uireusable.adapters

import android.support.v7.widget.RecyclerView

/**
 * The holder's position in the adapter, or null while it has none (being removed, or not laid
 * out yet).
 */
val RecyclerView.ViewHolder.safeAdapterPosition: Int?
    get() = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
