/*
 * Lets the user choose and order the sections shown on My Home, using one mixed list of header
 * markers and sections. Index 0 holds the LIST_HEADER marker, indices 1 up to
 * lastSelectedSectionIndex-1 hold the selected sections, the MORE_TOPICS_HEADER marker sits at
 * lastSelectedSectionIndex, and the unselected sections follow. Add/remove taps and swipes move a
 * row across the More Topics header with step-by-step swaps, then shift that index by one. Drags
 * reported by SectionReorderCallback go through onRowMoved, which shifts the index only when a row
 * crosses the header. getSelectedSections reads the selection back from the same bounds.
 */
package com.calvabex.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyHomeEditPageAdapter extends RecyclerView.Adapter implements SectionReorderCallback.OnSectionDragDropListener {
    public class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public ListHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class MoreTopicsHeaderViewHolder extends RecyclerView.ViewHolder {
        public MoreTopicsHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivAddRemoveButton;
        private final AppCompatTextView tvSectionName;
        private final AppCompatTextView tvParentSectionName;
        private final AppCompatImageView ivDragHandle;

        public SectionViewHolder(View itemView) {
            super(itemView);

            ivAddRemoveButton = itemView.findViewById(R.id.ivAddRemoveButton);
            tvSectionName = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionName = itemView.findViewById(R.id.tvParentSectionName);
            ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
        }

        public void bindViewHolder(int position, boolean isSelected) {
            Log.d("bindViewHolder()", "bindViewHolder(" + position + ", " + isSelected  + ")");

            // The caller only binds NEWS_SECTION rows, so the element here is a NewsSection and
            // not an Integer marker.
            SectionHandler.NewsSection newsSection = (SectionHandler.NewsSection) allSectionsList.get(position);
            if (null != newsSection) {
                tvSectionName.setText(newsSection.mLabel);
                // Without a parent label, the name is centred vertically. With one, the name sits
                // at the bottom and the parent label is shown again, since a recycled row may have
                // had it hidden.
                if (TextUtils.isEmpty(newsSection.mParentLabel)) {
                    tvParentSectionName.setVisibility(View.GONE);
                    tvSectionName.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    tvSectionName.setGravity(Gravity.BOTTOM);
                    tvParentSectionName.setVisibility(View.VISIBLE);
                    tvParentSectionName.setText(newsSection.mParentLabel);
                }
            }

            if (isSelected) {
                ivAddRemoveButton.setImageResource(R.drawable.ic_remove_circle);
                // The drag handle appears only when at least two sections are selected. For
                // example, one selected section gives an index of 2 and no handle, while two give
                // 3 and show it.
                ivDragHandle.setVisibility(lastSelectedSectionIndex > 2 ? View.VISIBLE : View.GONE);
            } else {
                ivAddRemoveButton.setImageResource(R.drawable.ic_add_circle);
                ivDragHandle.setVisibility(View.GONE);
            }

            // The listener is replaced on each bind and reads getAdapterPosition when tapped,
            // because the swaps in swapItems move rows without rebinding them.
            ivAddRemoveButton.setOnClickListener(view -> {
                onSelectionChanged(getAdapterPosition());
            });

            ivDragHandle.setOnTouchListener((view, motionEvent) -> {
                // Touching down on the handle starts the drag right away. Returning false leaves
                // the event unconsumed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    onStartDragListener.onStartDrag(this);
                }
                return false;
            });
        }

        public void onRowSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        public void onRowCleared() {
            // The icon is recomputed from the row's current position because a drag may have
            // carried it across the More Topics header.
            ivAddRemoveButton.setImageResource(getAdapterPosition() < lastSelectedSectionIndex ? R.drawable.ic_remove_circle : R.drawable.ic_add_circle);
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    private final ArrayList<Object> allSectionsList;
    private int lastSelectedSectionIndex;
    private final OnStartDragListener onStartDragListener;

    /**
     * These values serve both as view types and as the Integer markers stored in allSectionsList,
     * where getItemViewType detects them with instanceof.
     */
    private final int LIST_HEADER = 1;
    private final int MORE_TOPICS_HEADER = 2;
    private final int NEWS_SECTION = 3;

    public MyHomeEditPageAdapter(OnStartDragListener onStartDragListener) {
        allSectionsList = new ArrayList<>();

        this.onStartDragListener = onStartDragListener;

        allSectionsList.add(LIST_HEADER);

        // Add the selected sections
        ArrayList<SectionHandler.NewsSection> selectedSectionsList = MyHomeSectionModel.getInstance().getSectionList();
        if (selectedSectionsList != null && selectedSectionsList.size() > 0) {
            allSectionsList.addAll(selectedSectionsList);
        }

        // Position of the More Topics header; everything before it is selected
        lastSelectedSectionIndex = allSectionsList.size();
        allSectionsList.add(MORE_TOPICS_HEADER);

        // Make sure deselected section list doesn't contain any section that is already part of selectedSectionsList
        List<SectionHandler.NewsSection> fullSectionList = SectionHandler.getSectionList();
        // Type 17 sections are skipped. Sections with subsections contribute only their
        // subsections, and contains (which relies on equals) keeps out sections already placed
        // above the header.
        for (SectionHandler.NewsSection afSection : fullSectionList) {
            if (17 == afSection.mSectionType) {
                continue;
            }

            if (afSection.mSubSectionList == null || afSection.mSubSectionList.size() == 0) {
                if (!allSectionsList.contains(afSection)) {
                    allSectionsList.add(afSection);
                }
            } else {
                for (SectionHandler.NewsSection subSection : afSection.mSubSectionList) {
                    if (!allSectionsList.contains(subSection)) {
                        allSectionsList.add(subSection);
                    }
                }
            }
        }
    }

    public ArrayList<SectionHandler.NewsSection> getSelectedSections() {
        // An index of 1 means the More Topics header directly follows the list header, so no
        // section is selected and null is returned rather than an empty list.
        if (lastSelectedSectionIndex > 1) {
            ArrayList<SectionHandler.NewsSection> selectedSectionList = new ArrayList<>();

            for (int i = 1; i < lastSelectedSectionIndex; i++) {
                SectionHandler.NewsSection afNewsSection = (SectionHandler.NewsSection) allSectionsList.get(i);
                selectedSectionList.add(afNewsSection);
            }

            return selectedSectionList;
        }

        return null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == LIST_HEADER) {
            return new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_header, parent, false));
        } else if (viewType == MORE_TOPICS_HEADER) {
            return new MoreTopicsHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_more_topics_header, parent, false));
        }

        return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Header rows have nothing to bind. Section rows are marked selected when they lie above
        // the More Topics header.
        if (viewType == NEWS_SECTION) {
            ((SectionViewHolder) holder).bindViewHolder(position, position < lastSelectedSectionIndex);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the list header. Any other Integer in the list can only be the More
        // Topics marker.
        if (position == 0) {
            return LIST_HEADER;
        } else if (allSectionsList.get(position) instanceof Integer) {
            return MORE_TOPICS_HEADER;
        }

        return NEWS_SECTION;
    }

    @Override
    public int getItemCount() {
        return allSectionsList.size();
    }

    @Override
    public boolean onRowMoved(int fromPosition, int toPosition) {
        // Rejecting header targets also means toPosition never equals lastSelectedSectionIndex in
        // the checks below.
        if (getItemViewType(toPosition) != NEWS_SECTION) {
            // Only allow dropping onto section rows
            return false;
        }

        // A row that crosses the header pulls the header one step toward where the row came from.
        // For example, with the header at 4, moving from 2 to 5 shifts the header to 3, while
        // moving from 6 to 2 shifts it to 5.
        if (fromPosition < lastSelectedSectionIndex && toPosition > lastSelectedSectionIndex) {
            lastSelectedSectionIndex--;
        } else if (toPosition < lastSelectedSectionIndex && fromPosition > lastSelectedSectionIndex) {
            lastSelectedSectionIndex++;
        }

        swapItems(fromPosition, toPosition);

        return true;
    }

    @Override
    public boolean isRowSelected(int position) {
        // Selected rows are exactly those above the More Topics header.
        return position < lastSelectedSectionIndex;
    }

    @Override
    public void onRowSwiped(int position) {
        // Handle it the way onSelectionChanged() handles
        onSelectionChanged(position);
    }

    @Override
    public void onRowSelected(RecyclerView.ViewHolder holder) {
        ((SectionViewHolder) holder).onRowSelected();
    }

    @Override
    public void onRowCleared(RecyclerView.ViewHolder holder) {
        ((SectionViewHolder) holder).onRowCleared();
    }

    private void onSelectionChanged(int position) {
        // A row above the header is removed from the selection, and any row below it is added.
        if (position < lastSelectedSectionIndex) {
            // Remove the selected item
            removeMySection(position);
        } else {
            // Add the item to selected (My Home) section
            addMySection(position);
        }
    }

    private void removeMySection(int selectedSectionIndex) {
        // The row moves to the header's index, and the header shifts up one. For example, with the
        // header at 4, removing row 2 leaves the row at 4 and the header at 3, so the row becomes
        // the first unselected section.
        swapItems(selectedSectionIndex, lastSelectedSectionIndex);

        lastSelectedSectionIndex--;

        notifyDataSetChanged();
    }

    private void addMySection(int selectedSectionIndex) {
        // The row moves up to the header's index, pushing the header down one. For example, with
        // the header at 4, adding row 7 leaves the row at 4 and the header at 5, so the row
        // becomes the last selected section.
        swapItems(selectedSectionIndex, lastSelectedSectionIndex);

        lastSelectedSectionIndex++;

        notifyDataSetChanged();
    }

    private void swapItems(int fromIndex, int toIndex) {
        // Moving an item by adjacent swaps shifts every item in between by one place, and each
        // step is reported with notifyItemMoved. Equal indices leave the list unchanged.
        if (fromIndex < toIndex) {
            for (int i = fromIndex; i < toIndex; i++) {
                Collections.swap(allSectionsList, i, i + 1);
                notifyItemMoved(i, i + 1);
            }
        } else {
            for (int i = fromIndex; i > toIndex; i--) {
                Collections.swap(allSectionsList, i, i - 1);
                notifyItemMoved(i, i - 1);
            }
        }
    }
}
