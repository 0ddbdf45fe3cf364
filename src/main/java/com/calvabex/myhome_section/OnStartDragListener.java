package com.calvabex.myhome_section;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The screen that lets a row be dragged by its handle.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
