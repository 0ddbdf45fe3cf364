/*
 * Wraps ListPopupWindow so callers build a menu from PopupMenuItem objects or plain strings
 * instead of supplying an adapter. Items build up in one list, and show() wraps that list in a new
 * PopupMenuListAdapter each time. The adapter draws position 0 as a header when that item is
 * marked as one, draws divider items as thin gray lines, and draws every other item as a row with
 * a title, an optional icon and a check mark. Any add method except addDivider creates the list,
 * and show() and calculateWidth throw until it exists.
 */
package com.calvabex.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Wrapper class around {@link ListPopupWindow} for menu functionality.
 * This class automatically sets {@link ListPopupWindow} content, no need to set adapter for the this.
 */
public class PopupMenu extends ListPopupWindow {

    /**
     * Null until an add method creates it; an item's index here is its adapter position.
     */
    private ArrayList<PopupMenuItem> popupMenuItems;

    /**
     * The width goes straight to setWidth, and the window uses the anchor's context.
     */
    public PopupMenu(final View anchor, int width) {
        super(anchor.getContext());
        setWidth(width);
        setAnchorView(anchor);
    }

    /**
     * Inserts at index 0 so the adapter can treat the item as a header. A second call pushes the
     * earlier header to position 1, where it is no longer drawn as a header.
     */
    public void addHeaderMenuItem(final PopupMenuItem menuItem){
        if(popupMenuItems == null)
            popupMenuItems = new ArrayList<>(1);

        popupMenuItems.add(0, menuItem);
    }

    public void addHeaderMenuItem(String title){
        addHeaderMenuItem(new PopupMenuItem(title));
    }

    /**
     * Appends an item built with the no-argument constructor, and does nothing before any item
     * exists.
     */
    public void addDivider(){
        if(popupMenuItems != null) popupMenuItems.add(new PopupMenuItem());
    }

    public void addMenuItem(final PopupMenuItem menuItem){
        if(popupMenuItems == null)
            popupMenuItems = new ArrayList<>(1);

        popupMenuItems.add(menuItem);
    }

    public void addMenuItem(String title){
        if(popupMenuItems == null)
            popupMenuItems = new ArrayList<>(1);

        // Passes the current list size as the first constructor argument: adding "A" then "B" to
        // an empty menu gives 0 and 1, and an earlier header counts toward that size.
        addMenuItem(new PopupMenuItem(popupMenuItems.size(), title));
    }

    /**
     * Replaces any items added before instead of appending to them.
     */
    public void addMenuItems(final PopupMenuItem[] menuItems){
        popupMenuItems = new ArrayList<>(menuItems.length);
        popupMenuItems.addAll(Arrays.asList(menuItems));
    }

    /**
     * Appends the strings but numbers the new items from 0 regardless of existing items, unlike
     * addMenuItem(String), so the numbers can repeat.
     */
    public void addMenuItems(final ArrayList<String> menuItems){
        if(popupMenuItems == null)
            popupMenuItems = new ArrayList<>(menuItems.size());
        else
            popupMenuItems.ensureCapacity(popupMenuItems.size() + menuItems.size());

        for (int i = 0; i < menuItems.size(); i++)
            popupMenuItems.add(new PopupMenuItem(i, menuItems.get(i)));
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        // Out-of-range positions still reach the superclass but check nothing, and items checked
        // earlier are not cleared here.
        if(popupMenuItems != null && popupMenuItems.size() > position)
        popupMenuItems.get(position).setChecked();
    }

    @Override
    public void show() {
        if(popupMenuItems == null) throw new IllegalStateException("No menu items added.");
        if(getAnchorView() == null) throw new IllegalStateException("Anchor view not specified");

        // A fresh adapter on every call makes items added since an earlier show appear.
        setAdapter(new PopupMenuListAdapter(getAnchorView().getContext()));

        super.show();
    }

    /**
     * Width is the widest title, measured with the text view's paint, plus popupMenuWidthOffset.
     * For example, titles of 120.4 and 88 px with a 32 px offset give 152.
     */
    public void calculateWidth(final AppCompatTextView textView) {
        if(popupMenuItems == null) throw new IllegalStateException("Cannot calculate width as no menu items are added!");

        float maxLength = 0;
        int mWidthOffset = textView.getResources().getDimensionPixelOffset(R.dimen.popupMenuWidthOffset);

        // Check each row for which is the longest one
        for (PopupMenuItem menuItem : popupMenuItems) {
            float strWidth = textView.getPaint().measureText(menuItem.getTitle());
            if (strWidth > maxLength) maxLength = strWidth;
        }

        setWidth((int) maxLength + mWidthOffset);
    }

    // Adapter used to set the items on the list.
    class PopupMenuListAdapter extends ArrayAdapter<PopupMenuItem>{

        private final int MENU_TYPE_HEADER = 0;
        private final int MENU_TYPE_MENU_ITEM = 1;
        private final int MENU_TYPE_DIVIDER = 2;

        public PopupMenuListAdapter(Context context) {
            // No resource id is needed because getView builds every row; rows come from
            // popupMenuItems, not ArrayAdapter's own list, which getItem reads instead.
            super(context, -1);
        }

        @Override
        public int getCount() {
            // Count and items read the outer list live, so changes to it show up at the next
            // layout pass.
            return popupMenuItems.size();
        }

        @Override
        public PopupMenuItem getItem(int position) {
            return popupMenuItems.get(position);
        }

        // Headers and dividers are not menu rows, so the list sends no click for them.
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == MENU_TYPE_MENU_ITEM;
        }

        class MenuItemViewHolder{
            AppCompatTextView tvMenuTitle;
            AppCompatImageView ivMenuIcon;
            AppCompatImageView ivChecked;
        }

        @Override
        public int getItemViewType(int position) {
            // Consider first item as header
            if(position == 0 && popupMenuItems.get(position).isHeader()) return MENU_TYPE_HEADER;

            // A divider can sit at any position, including 0 when the first item is not a header.
            if(popupMenuItems.get(position).isDivider()) return MENU_TYPE_DIVIDER;

            return MENU_TYPE_MENU_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            switch (viewType){
                case MENU_TYPE_DIVIDER:
                    // Divider and header rows are built fresh each time and carry no tag, so they
                    // are never reused and never mistaken for menu rows.
                    convertView = new View(getContext());
                    AbsListView.LayoutParams dividerLayoutParams = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, 1);
                    convertView.setLayoutParams(dividerLayoutParams);

                    convertView.setBackground(new ColorDrawable(Color.GRAY));
                    int margin = getContext().getResources().getDimensionPixelSize(R.dimen.sidePadding);
                    convertView.setPadding(margin, margin, margin, margin);

                    convertView.setEnabled(false);
                    convertView.setClickable(false);
                    break;
                case MENU_TYPE_HEADER:
                    convertView = View.inflate(getContext(), R.layout.popup_menu_header_item, null);
                    AppCompatTextView tvTitle = convertView.findViewById(android.R.id.title);
                    tvTitle.setText(popupMenuItems.get(position).getTitle());

                    convertView.setEnabled(false);
                    convertView.setClickable(false);
                    break;
                case MENU_TYPE_MENU_ITEM:
                    MenuItemViewHolder menuItemViewHolder;
                    PopupMenuItem menuItem = popupMenuItems.get(position);

                    // A recycled view without a tag came from a header or divider row, so a new
                    // menu row is inflated instead.
                    if(convertView == null || convertView.getTag() == null){
                        convertView = View.inflate(getContext(), R.layout.popup_menu_item, null);

                        menuItemViewHolder = new MenuItemViewHolder();

                        menuItemViewHolder.tvMenuTitle = convertView.findViewById(android.R.id.title);
                        menuItemViewHolder.ivMenuIcon = convertView.findViewById(android.R.id.icon);
                        menuItemViewHolder.ivChecked = convertView.findViewById(android.R.id.selectedIcon);

                        convertView.setTag(menuItemViewHolder);
                    }else{
                        menuItemViewHolder = (MenuItemViewHolder) convertView.getTag();
                    }

                    // INVISIBLE keeps the check mark's space, so titles line up whether or not the
                    // row is checked.
                    if(menuItem.isChecked()) menuItemViewHolder.ivChecked.setVisibility(View.VISIBLE);
                    else menuItemViewHolder.ivChecked.setVisibility(View.INVISIBLE);

                    menuItemViewHolder.tvMenuTitle.setText(menuItem.getTitle());

                    // A resource id of 0 or less means no icon, and GONE drops its space from the
                    // row.
                    if(menuItem.getDrawableResId() > 0){
                        menuItemViewHolder.ivMenuIcon.setVisibility(View.VISIBLE);
                        menuItemViewHolder.ivMenuIcon.setImageResource(menuItem.getDrawableResId());
                    }else{
                        menuItemViewHolder.ivMenuIcon.setVisibility(View.GONE);
                    }
                    break;
            }

            return convertView;
        }
    }

}
