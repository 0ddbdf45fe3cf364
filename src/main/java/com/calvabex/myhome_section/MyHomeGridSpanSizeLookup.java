/*
 * Tells GridLayoutManager how many spans each position takes, from the item type the listener
 * reports. On phones only type 7 is narrowed, to one span. On tablets type 7 takes 2, type 5 half,
 * type 4 half in landscape, and everything else the full row.
 */
package com.calvabex.myhome_section;

import androidx.recyclerview.widget.GridLayoutManager;

public class MyHomeGridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
	private final ItemTypeListener itemTypeListener;
	private final boolean isPhone, isLandscape;
	private final int spanCount;

	public MyHomeGridSpanSizeLookup(ItemTypeListener listener, boolean isPhone, boolean isLandscape, int spanCount) {
		itemTypeListener = listener;
		this.isPhone = isPhone;
		this.isLandscape = isLandscape;
		this.spanCount = spanCount;
	}

	@Override
	public int getSpanSize(int position) {
		int itemType = itemTypeListener.getItemType(position);
		if (isPhone && itemType == 7) {
			return 1;
		} else if (!isPhone) {
			//Tablet
			if (itemType == 7)
				return 2;
			else if (itemType == 5)
				return spanCount / 2;
			else if (itemType == 4)
				return isLandscape ? spanCount / 2 : spanCount;
			else if (itemType == 1 || itemType == 17 || itemType == 18 || itemType == 6 || itemType == 9
					|| itemType == 12 || itemType == 2 || itemType == 3 || itemType == 14 || itemType == 15
					|| itemType == 11)
				return spanCount;
			return spanCount;
		} else {
			return spanCount;
		}
	}

	public interface ItemTypeListener {
		int getItemType(int position);
	}
}
