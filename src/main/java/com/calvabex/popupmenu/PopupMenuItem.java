package com.calvabex.popupmenu;

/**
 * A row of the app's PopupMenu: a header, a divider, or an item with an id, a title, a check
 * mark and an optional icon.
 */
public class PopupMenuItem {
    private final int mMenuId;
    private final String mTitle;
    private final boolean mHeader;
    private final boolean mDivider;
    private final int mDrawableResId;
    private boolean mChecked;

    /** A divider. */
    public PopupMenuItem() {
        this(-1, "", false, 0, false, true);
    }

    /** A header. */
    public PopupMenuItem(String title) {
        this(-1, title, false, 0, true, false);
    }

    public PopupMenuItem(int menuId, String title) {
        this(menuId, title, false, 0, false, false);
    }

    public PopupMenuItem(int menuId, String title, boolean checked) {
        this(menuId, title, checked, 0, false, false);
    }

    public PopupMenuItem(int menuId, String title, int drawableResId) {
        this(menuId, title, false, drawableResId, false, false);
    }

    private PopupMenuItem(int menuId, String title, boolean checked, int drawableResId, boolean header, boolean divider) {
        mMenuId = menuId;
        mTitle = title == null ? "" : title;
        mChecked = checked;
        mDrawableResId = drawableResId;
        mHeader = header;
        mDivider = divider;
    }

    public int getMenuId() { return mMenuId; }
    public String getTitle() { return mTitle; }
    public boolean isHeader() { return mHeader; }
    public boolean isDivider() { return mDivider; }
    public boolean isChecked() { return mChecked; }
    public void setChecked() { mChecked = true; }
    /** The icon, 0 for none. */
    public int getDrawableResId() { return mDrawableResId; }
}
