/*
 * Adapts a mixed list of objects to RecyclerView rows, picking each row's type from the object's
 * class. Alerts, section cards and stories share one layout with a title and a text. The header
 * and the add-section row get their own layouts, and their edit buttons run the callback passed
 * in. A story tap loads the stories of its section, makes them the current content list, and opens
 * StoryViewActivity at that story's index. The span lookup reads the same types through
 * getItemType.
 */
package com.calvabex.myhome_section;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;
import java.util.List;

/**
 * The My Home list (MyHomeSectionModel's content list): alerts (type 1), the list header (2),
 * each section's card (3) with its items (4), and the add-section row (9).
 */
public class MyHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MyHomeGridSpanSizeLookup.ItemTypeListener {
    /**
     * The adapter's own copy, refilled by setItems. Later changes to the caller's list do not show
     * until the next setItems call.
     */
    private final List<Object> mItems = new ArrayList<>();
    private final Runnable mOnEdit;

    /** onEdit opens the edit screen, from the list header and the add-section row. */
    public MyHomeAdapter(Runnable onEdit) {
        mOnEdit = onEdit;
    }

    public void setItems(List<Object> items) {
        mItems.clear();
        // A null list leaves the adapter empty; every row is then redrawn.
        if (items != null) mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Lets MyHomeGridSpanSizeLookup size each cell by its row type.
     */
    @Override
    public int getItemType(int position) {
        return getItemViewType(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Integer marks the list header. Any other class, and null, falls through to 9, the
        // add-section row.
        Object item = mItems.get(position);
        if (item instanceof AlertTableItem) return 1;
        if (item instanceof Integer) return 2;
        if (item instanceof SectionHandler.NewsSection) return 3;
        if (item instanceof ContentTable.ContentItem) return 4;
        return 9;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1, 3 and 4 share myhome_list_item; only the header and the add-section row have
        // layouts of their own.
        int layout = viewType == 2 ? R.layout.myhome_list_header : viewType == 9 ? R.layout.myhome_add_section_item
                : R.layout.myhome_list_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        if (viewType == 2 || viewType == 9) view.findViewById(R.id.btnEdit).setOnClickListener(v -> mOnEdit.run());
        // An empty subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = mItems.get(position);
        TextView title = holder.itemView.findViewById(R.id.tvTitle);
        TextView text = holder.itemView.findViewById(R.id.tvText);
        // Rows whose layout has no tvTitle are left exactly as inflated.
        if (title == null) return;
        // Holders are reused, so a click listener left over from an earlier story is cleared
        // before this row is bound.
        holder.itemView.setOnClickListener(null);
        if (item instanceof AlertTableItem) {
            title.setText(((AlertTableItem) item).getTitle());
            text.setText(((AlertTableItem) item).getMessage());
        } else if (item instanceof SectionHandler.NewsSection) {
            SectionHandler.NewsSection section = (SectionHandler.NewsSection) item;
            title.setText(section.mLabel);
            Weather.WeatherInfo weather = section.mExtraInfo instanceof Weather.WeatherInfo ? (Weather.WeatherInfo) section.mExtraInfo : null;
            text.setText(weather == null ? "" : weather.getSummary());
        } else {
            ContentTable.ContentItem story = (ContentTable.ContentItem) item;
            title.setText(story.getTitle());
            text.setText(Utils.stripHTMLTags(story.getDescription()));
            // Padding items have no story to open.
            if (story.getTitle() != null) holder.itemView.setOnClickListener(v -> openStory(v, story));
        }
    }

    /** Opens the story among the stories of its section. */
    private static void openStory(View view, ContentTable.ContentItem story) {
        // Reloads all stored stories of the story's section.
        ArrayList<ContentTable.ContentItem> stories = new ContentTable().getAllContentList((int) story.getSectionID(), false);
        int index = 0;
        // Takes the last story whose title matches, or 0 when none does. For example, titles A, B,
        // A and a tapped story A give index 2.
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i).getTitle().equals(story.getTitle())) index = i;
        }
        SectionHandler.setCurrentSection(story.getSectionID());
        // The list the index points into becomes the shared content list just before the story
        // view opens.
        SectionContentModel.getInstance().setContentList(stories);
        Intent intent = new Intent(view.getContext(), StoryViewActivity.class);
        intent.putExtra("SectionId", story.getSectionID());
        intent.putExtra("StoryIndex", index);
        view.getContext().startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
