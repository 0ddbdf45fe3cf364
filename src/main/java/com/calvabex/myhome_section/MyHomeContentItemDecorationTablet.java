/*
 * Lays out the home grid on tablets by changing each item view's margins, padding and white
 * rounded background in getItemOffsets, and draws a one-pixel divider under each type 5 item in
 * onDrawOver. Item types come from the adapter. A type 3 item opens a block that continues through
 * a run of type 4/5 or type 7 items, and only the items that close the run get radii for the last
 * two corners. outRect is never set, so all spacing comes from the layout params and view padding,
 * and the views must carry GridLayoutManager.LayoutParams.
 */
package com.calvabex.myhome_section;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.DrawableUtils;

public class MyHomeContentItemDecorationTablet extends RecyclerView.ItemDecoration {
	/**
	 * Gap in pixels used for margins, outer side padding and corner radii; half of it is used
	 * between neighbouring columns.
	 */
	int space;
	/**
	 * One shared drawable, re-bounded and drawn once for every visible type 5 child.
	 */
	Drawable divider;

	public MyHomeContentItemDecorationTablet(int space, Drawable divider) {
		this.space = space;
		this.divider = divider;
	}

	@Override
	public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.onDrawOver(c, parent, state);

		// Integer division: with a space of 16 the strip runs from bottom - 8 to bottom - 7, a
		// one-pixel line inside the half-space bottom padding that type 5 items get in
		// getItemOffsets.
		int halfSpace = space / 2;
		int childCount = parent.getChildCount();
		RecyclerView.Adapter adapter = parent.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < childCount; i++) {
				View newView = parent.getChildAt(i);
				// A child that is being removed can report a negative adapter position, so the
				// next check skips it before the adapter is asked for its type.
				int position = parent.getChildAdapterPosition(newView);

				if (position >= 0 && adapter.getItemViewType(position) == 5) {
					divider.setBounds(newView.getLeft(), newView.getBottom() - halfSpace, newView.getRight(), newView.getBottom() - halfSpace + 1);
					divider.draw(c);
				}
			}
		}
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		if (parent.getAdapter() == null) {
			return;
		}
		int position = parent.getChildAdapterPosition(view);
		int itemCount = parent.getAdapter().getItemCount();
		int itemType = parent.getAdapter().getItemViewType(position);
		Resources resources = parent.getContext().getResources();
		boolean isLandscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		GridLayoutManager.LayoutParams layoutParam = (GridLayoutManager.LayoutParams) view.getLayoutParams();
		// A recycled view keeps no margin set for its earlier position.
		layoutParam.topMargin = layoutParam.bottomMargin = 0;

		// These types get equal top and bottom margins from the alert margin dimension; the
		// position 0 handling below can replace the top one.
		if (itemType == 1 || itemType == 17 || itemType == 18) {
			int margin = resources.getDimensionPixelOffset(R.dimen.myhome_alert_vertical_margin);
			layoutParam.topMargin = layoutParam.bottomMargin = margin;
		} else if (itemType == 3) {
			// Sits space below the previous item. It passes zero for the last two corner radii
			// when the next item is type 4, 5 or 7, and space for all four otherwise.
			layoutParam.topMargin = space;
			int nextRowType = parent.getAdapter().getItemViewType(position + 1);

			DrawableUtils.RectDrawable newsDrawable = new DrawableUtils.RectDrawable(Color.WHITE);
			if (nextRowType == 4 || nextRowType == 5 || nextRowType == 7) {
				newsDrawable.setCorners(space, space, 0, 0);
			} else {
				newsDrawable.setCorners(space, space, space, space);
			}
			view.setBackground(newsDrawable);

		} else if (itemType == 4 || itemType == 5) {
			int spanIndex = layoutParam.getSpanIndex();
			// the item closes its block unless all following items up to lastPlaceToCheck are of the same kind
			int lastPlaceToCheck = position + 2;
			// Example: at position 10 with 12 items, lastPlaceToCheck is 12, so the item counts as
			// closing both the list and its row without looking at any following type.
			boolean lastItemInList = lastPlaceToCheck >= itemCount;
			boolean lastItemInRow = lastItemInList;
			// Stops at the first following item of another kind; isSameType treats 4 and 5 as one
			// kind.
			for (int i = position + 1; !lastItemInRow && i <= lastPlaceToCheck; i++) {
				lastItemInRow = !isSameType(itemType, parent.getAdapter().getItemViewType(i));
			}
			int halfSpace = space / 2;

			int paddingBottom = (itemType == 5) ? halfSpace : 0;
			int bottomLeftCornerRadius = 0, bottomRightCornerRadius = 0;
			// Span index 0 gets the full gap on its left. Index 2 in portrait and index 3 in
			// landscape get it on their right, and inner sides get half a gap.
			switch (spanIndex) {
				case 0:
					// A first-column item that closes its run only gets a corner radius; when it
					// also closes the list it gets a bottom margin of space as well.
					if (lastItemInRow && !lastItemInList) {
						bottomLeftCornerRadius = space;
					} else if (lastItemInRow) {
						layoutParam.bottomMargin = space;
						bottomLeftCornerRadius = space;
					}
					view.setPadding(space, 0, halfSpace, paddingBottom);
					break;
				case 2:
					if (isLandscape) {
						view.setPadding(halfSpace, 0, halfSpace, paddingBottom);
					} else {
						if (lastItemInRow) {
							bottomRightCornerRadius = space;
						}
						view.setPadding(halfSpace, 0, space, paddingBottom);
					}
					break;
				case 3:
					if (isLandscape) {
						view.setPadding(halfSpace, 0, space, paddingBottom);
						if (lastItemInRow) {
							bottomRightCornerRadius = space;
						}
					}
					break;
			}

			// A new background is made on every pass, so radii set for an earlier position never
			// stay on a recycled view. The first two radii are always zero here, and the last two
			// come from the span cases above.
			DrawableUtils.RectDrawable newsDrawable = new DrawableUtils.RectDrawable(Color.WHITE);
			newsDrawable.setCorners(0, 0, bottomRightCornerRadius, bottomLeftCornerRadius);
			view.setBackground(newsDrawable);

		} else if (itemType == 7) {
			int spanIndex = layoutParam.getSpanIndex();
			// the item closes its block unless all following items up to lastPlaceToCheck are of the same type
			int lastPlaceToCheck = position + (isLandscape ? 3 : 2);
			boolean lastItemInList = lastPlaceToCheck >= itemCount;
			boolean lastItemInRow = lastItemInList;
			for (int i = position + 1; !lastItemInRow && i <= lastPlaceToCheck; i++) {
				lastItemInRow = itemType != parent.getAdapter().getItemViewType(i);
			}
			int halfSpace = space / 2;

			int bottomLeftCornerRadius = 0, bottomRightCornerRadius = 0;
			switch (spanIndex) {
				case 0:
					if (lastItemInRow && !lastItemInList) {
						bottomLeftCornerRadius = space;
					} else if (lastItemInRow) {
						layoutParam.bottomMargin = space;
						bottomLeftCornerRadius = space;
					}
					view.setPadding(space, 0, halfSpace, 0);
					break;
				case 2:
					if (isLandscape) {
						view.setPadding(halfSpace, 0, halfSpace, 0);
					} else {
						if (lastItemInRow) {
							bottomRightCornerRadius = space;
						}
						view.setPadding(halfSpace, 0, space, 0);
					}
					break;
				case 4:
					if (lastItemInRow) {
						bottomRightCornerRadius = space;
					}
					view.setPadding(halfSpace, 0, space, 0);
					break;
			}

			DrawableUtils.RectDrawable newsDrawable = new DrawableUtils.RectDrawable(Color.WHITE);
			newsDrawable.setCorners(0, 0, bottomRightCornerRadius, bottomLeftCornerRadius);
			view.setBackground(newsDrawable);
		}

		// The first item is pushed below the header-height dimension. Type 9 adds space to that,
		// while types 1, 17 and 18 use the header-with-alert dimension plus space instead,
		// replacing the margin set by their branch above.
		if (position == 0) {
			layoutParam.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height);
			if (itemType == 9) {
				layoutParam.topMargin = layoutParam.topMargin + space;
			} else if (itemType == 1 || itemType == 17 || itemType == 18) {
				layoutParam.topMargin = resources.getDimensionPixelOffset(R.dimen.myhome_dummy_header_height_with_alert) + space;
			}
		} else if (itemType == 9) {
			layoutParam.topMargin = space;
		}
		// Runs last, so the final item ends with a bottom margin of space whatever its branch set.
		if (position == itemCount - 1) {
			layoutParam.bottomMargin = space;
		}
	}

	private int getNextRowItemType(int itemType, int spanIndex, int spanSize, int position) {
		return itemType;
	}

	/**
	 * Types 4 and 5 count as one kind, so a mixed run of them stays one block; any other type
	 * matches only itself.
	 */
	private boolean isSameType(int itemType, int nextRowItemType) {
		if (itemType == 4 || itemType == 5) {
			return (nextRowItemType == 4 || nextRowItemType == 5);
		} else
			return (itemType == nextRowItemType);
	}
}
