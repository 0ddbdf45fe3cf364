/*
 * Spaces and styles RecyclerView cards by item view type. getItemOffsets writes margins straight
 * into each view's GridLayoutManager layout params, sets padding, and gives card rows a white
 * background whose rounded corners depend on the types of the neighbouring items; types 4 and 5
 * count as one group, so only the row ending a group rounds its last two corners. onDrawOver draws
 * the divider drawable as a one-pixel line across each type-5 item at the top of its half-space
 * bottom padding. The space passed to the constructor sets every gap and corner radius.
 */
package com.calvabex.myhome_section;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.DrawableUtils;

public class MyHomeContentItemDecoration extends RecyclerView.ItemDecoration {
    Drawable divider;
    int space, columnCount = 1, mediaColumnCount = 2;

    public MyHomeContentItemDecoration(int rectSideSize, Drawable dividerDrawable) {
        super();
        space = rectSideSize;
        divider = dividerDrawable;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Example: space 16 puts the line from the child's bottom minus 8 to bottom minus 7.
        int dividerOffset = space / 2;
        int count = parent.getChildCount();
        RecyclerView.Adapter adapter = parent.getAdapter();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int index = parent.getChildAdapterPosition(child);
            int viewType = adapter.getItemViewType(index);

            if (viewType == 5) {
                divider.setBounds(child.getLeft(), child.getBottom() - dividerOffset, child.getRight(), child.getBottom() - dividerOffset + 1);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getAdapter() != null) {
            Resources resources = parent.getContext().getResources();
            int itemCount = parent.getAdapter().getItemCount();
            int index = parent.getChildAdapterPosition(view);
            int viewType = parent.getAdapter().getItemViewType(index);
            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // A recycled view keeps no margin set for its earlier position.
            params.topMargin = params.bottomMargin = 0;

            // True only when each of the next columnCount items is in this item's group; false
            // when fewer items are left.
            boolean shouldHaveBottomRadius = false;
            // Ends as the last type checked, which is the first one breaking the group if any;
            // stays 0 when the check is skipped.
            int nextItemViewType = 0;
            if (viewType != 7) {
                if (index + columnCount < itemCount) {
                    shouldHaveBottomRadius = true;
                    for (int i = index + 1; i <= index + columnCount; i++) {
                        nextItemViewType = parent.getAdapter().getItemViewType(i);
                        if (!isSameType(viewType, nextItemViewType)) {
                            shouldHaveBottomRadius = false;
                            break;
                        }
                    }
                }
            } else shouldHaveBottomRadius = true;

            // Alert types take fixed dimen margins instead of space-based ones.
            if (viewType == 1 || viewType == 17 || viewType == 18) {
                params.topMargin = params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
                params.leftMargin = params.rightMargin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_horizontal_margin);
            } else if (viewType == 6 || viewType == 14 || viewType == 16 || viewType == 15
                    || viewType == 11 || viewType == 12) {
                params.leftMargin = params.rightMargin = space;
                // Otherwise topMargin stays 0.
                if (isPreviousItemListHeader(parent, index)) {
                    params.topMargin = space / 2;
                }
            } else if (viewType == 3) {
                params.leftMargin = space;
                params.rightMargin = space;
                // Example: space 16 gives a top margin of 8 under a type-2 header and 16
                // elsewhere.
                if (isPreviousItemListHeader(parent, index)) {
                    params.topMargin = space / 2;
                } else params.topMargin = space;

                DrawableUtils.RectDrawable drawable = new DrawableUtils.RectDrawable(Color.WHITE);
                // With columnCount 1 this is the item just below: if it is 4, 5 or 7 the last two
                // corners stay square, otherwise all four are rounded.
                if (nextItemViewType != 4 && nextItemViewType != 5 && nextItemViewType != 7) {
                    drawable.setCorners(space, space, space, space);
                } else drawable.setCorners(space, space, 0, 0);
                view.setBackground(drawable);
            } else if (viewType == 4 || viewType == 5) {
                params.leftMargin = space;
                params.rightMargin = space;
                DrawableUtils.RectDrawable drawable = new DrawableUtils.RectDrawable(Color.WHITE);
                // Only the row that ends the group rounds its last two corners.
                if (shouldHaveBottomRadius) drawable.setCorners(0, 0, 0, 0);
                else drawable.setCorners(0, 0, space, space);

                view.setBackground(drawable);
                if (viewType == 5) {
                    // Type 5's half-space bottom padding holds the divider drawn in onDrawOver.
                    view.setPadding(space, 0, space, space / 2);
                } else view.setPadding(space, 0, space, 0);
            } else if (viewType == 7) {
                // two-column grid items
                int childSpan = params.getSpanIndex();
                // Example: index 10 with 20 items checks positions 11 and 12; any non-7 type there
                // marks the next row as different.
                int equivalentSpaceFromNext = mediaColumnCount + index;
                boolean nextRowExists = false;
                boolean isNextRowDifferent = false;
                if (equivalentSpaceFromNext < itemCount) {
                    nextRowExists = true;
                    for (int i = index + 1; i <= equivalentSpaceFromNext; i++) {
                        if (viewType == parent.getAdapter().getItemViewType(i)) {
                            continue;
                        }
                        isNextRowDifferent = true;
                        break;
                    }
                }

                int tp = 0, bp = 0;
                // Span 0 is the left cell, with space outside and half a space inside; it rounds
                // its fourth corner (bp) at the end of the grid block. Span 1 mirrors it and
                // rounds its third (tp).
                if (childSpan == 0) {
                    view.setPadding(space, 0, space / 2, 0);
                    if (!nextRowExists || isNextRowDifferent) {
                        if (!nextRowExists) {
                            // this is last group, so add reasonable bottom space
                            params.bottomMargin = space;
                        }

                        bp = space;
                    }
                    outRect.left = space;
                    outRect.right = 0;
                } else if (childSpan == 1) {
                    view.setPadding(space / 2, 0, space, 0);

                    if (!nextRowExists || isNextRowDifferent) {
                        tp = space;
                    }
                    outRect.left = 0;
                    outRect.right = space;
                }
                DrawableUtils.RectDrawable drawable = new DrawableUtils.RectDrawable(Color.WHITE);
                drawable.setCorners(0, 0, tp, bp);
                view.setBackground(drawable);
            }

            // Runs after the type branches, so it overrides their top margin: the first item
            // clears the dummy header, type 9 adds space and sidePadding, and alert types use the
            // alert header height instead of their own margin.
            if (index == 0) {
                params.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height);
                if (viewType == 9) {
                    params.topMargin = params.topMargin + space + resources.getDimensionPixelOffset(R.dimen.sidePadding);
                } else if (viewType == 1 || viewType == 17 || viewType == 18) {
                    params.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height_with_alert);
                }
            } else {
                if (viewType == 9) {
                    params.topMargin = space;
                }
            }

            // Also overrides any earlier bottom margin, such as an alert's.
            if (index == itemCount - 1) {
                params.bottomMargin = space;
            }
        }
    }

    /**
     * Type 2 is the header under which the next card gets only half a space on top.
     */
    private boolean isPreviousItemListHeader(RecyclerView parent, int itemPos) {
        return parent.getAdapter().getItemViewType(itemPos - 1) == 2;
    }

    /**
     * Types 4 and 5 match each other; every other type matches only itself.
     */
    private boolean isSameType(int currentType, int nextType) {
        if (currentType == 4 || currentType == 5) {
            if (nextType == 4 || nextType == 5) {
                return true;
            } else return false;
        }

        if (currentType == nextType) {
            return true;
        }

        return false;
    }
}
