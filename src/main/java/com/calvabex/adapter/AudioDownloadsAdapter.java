/*
 * Shows downloaded audio items in a RecyclerView, mixed with section-title rows, and lets the user
 * play, expand, open the section of, or delete each item. The shared list holds Strings for header
 * rows and AudioDownloadItem entries for content rows. getItemViewType picks the row type from the
 * entry's class, and each holder reads its entry back from that same list by position. The adapter
 * keeps the now-playing URL reported by the player singleton and redraws every row whenever the
 * player notifies it. User actions go out through AdapterCallback, and a delete also edits the
 * shared list in place.
 */
package com.calvabex.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Observer;

public class AudioDownloadsAdapter extends RecyclerView.Adapter {

    /**
     * Row type codes returned by getItemViewType and matched in onCreateViewHolder; any entry that
     * is not a download item counts as a header.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CONTENT = 2;
    /**
     * Collapsed height of a description, and also the marker of the collapsed state: onClick
     * compares the view's current max lines against it to decide which way to toggle.
     */
    private static final int MAX_LINES = 8;

    private final AdapterCallback adapterCallback;
    /**
     * Stored as the caller's own reference, so the removals made on delete show up in the caller's
     * list too.
     */
    private final ArrayList<Object> downloadedItems;
    /**
     * Compared with each item's audio URL during binding to choose between the equalizer animation
     * and the plain play icon.
     */
    private String nowPlayingAudioUrl;
    /**
     * Kept in a field so the exact same observer instance can be removed again in
     * onDetachedFromRecyclerView.
     */
    private final Observer playerObserver;

    public AudioDownloadsAdapter(@Nullable AdapterCallback adapterCallback, ArrayList<Object> downloadedItems) {
        this.adapterCallback = adapterCallback;
        this.downloadedItems = downloadedItems;
        // Read once here so the first bind is correct before the player sends any notification.
        this.nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();

        // Redrawing every row covers both the row that stopped playing and the one that started.
        AudioPlayerViewModel.getInstance().addObserver(playerObserver = (o, arg) -> {
            if (o instanceof AudioPlayerViewModel) {
                nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                notifyDataSetChanged();
            }
        });
    }

    // The list hands the adapter back when it gets another one or none, so the player model lets
    // it go. Its screens make a new adapter each time, never taking one back.
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        AudioPlayerViewModel.getInstance().deleteObserver(playerObserver);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with the list ["World", item, item], position 0 is a header and positions 1
        // and 2 are content rows.
        Object item = downloadedItems.get(position);
        return item instanceof AudioDownloadsTable.AudioDownloadItem ?
                TYPE_CONTENT : TYPE_HEADER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_CONTENT) {
            return new AudioDownloadsHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_download_item, parent, false));
        } else {
            return new SectionHeaderViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_download_section_header_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type is derived again from the position, and the cast relies on onCreateViewHolder
        // having built the matching holder for that type.
        if (getItemViewType(position) == TYPE_CONTENT) {
            AudioDownloadsHolder audioHolder = (AudioDownloadsHolder) holder;
            audioHolder.bindViewHolder(position);
        } else {
            SectionHeaderViewHolder headerViewHolder = (SectionHeaderViewHolder) holder;
            headerViewHolder.bindViewHolder(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of failing.
        return downloadedItems == null ? 0 : downloadedItems.size();
    }

    public class AudioDownloadsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView ivThumbnail;
        public TextView tvSectionName;
        public TextView tvTitle;
        public TextView tvPubDate;
        public TextView tvSegmentName;
        public ImageView ivPlayPause;
        public ImageView ivMenu;
        public ImageView ivMoreLess;

        public AudioDownloadsHolder(View itemView) {
            super(itemView);

            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvSectionName = itemView.findViewById(R.id.tvSectionName);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPubDate = itemView.findViewById(R.id.tvPubDate);
            tvSegmentName = itemView.findViewById(R.id.tvSegmentName);
            tvSegmentName.setOnClickListener(this);

            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            ivPlayPause.setOnClickListener(this);
            UIUtils.setAppColor(ivPlayPause);

            ivMenu = itemView.findViewById(R.id.ivMenu);
            ivMenu.setOnClickListener(this);
            ivMoreLess = itemView.findViewById(R.id.ivMoreLess);
            ivMoreLess.setOnClickListener(this);

            UIUtils.setAppColor(ivMenu);
            UIUtils.setAppColor(ivMoreLess);
        }

        public void bindViewHolder(int position) {
            AudioDownloadsTable.AudioDownloadItem audioItem =
                    (AudioDownloadsTable.AudioDownloadItem) downloadedItems.get(position);

            // The section may be null, so every use below checks it before reading its fields.
            SectionHandler.NewsSection section = SectionHandler.getSection(audioItem.getSectionId());

            // Item thumbnail first, then the section icon, then the app icon
            String thumbnailUrl = audioItem.getThumbnailUrl();
            // A stored literal "null" counts as missing, so such an item falls through to the
            // section icon.
            if (!TextUtils.isEmpty(thumbnailUrl) &&
                    !thumbnailUrl.equalsIgnoreCase("null")) {
                Glide.with(ivThumbnail)
                        .load(thumbnailUrl)
                        .into(ivThumbnail);
            } else if (section != null && !TextUtils.isEmpty(section.mIconUrl) &&
                    !section.mIconUrl.equalsIgnoreCase("null")) {
                Glide.with(ivThumbnail)
                        .load(section.mIconUrl)
                        .into(ivThumbnail);
            } else {
                ivThumbnail.setImageResource(R.drawable.app_icon);
            }

            // A recycled row shows no earlier item's section or date.
            tvSectionName.setText(section != null ? section.mLabel : "");
            tvPubDate.setText("");

            tvTitle.setText(audioItem.getTitle());

            // The date is shown only when there is no modified date; otherwise it stays blank from
            // the reset above.
            if (audioItem.getModifiedDate() == null) {
                Timestamp pubDate = audioItem.getPubDate();
                if (pubDate != null) {
                    String tzString = AppConfig.getTimeZone();
                    // The timestamp is converted only when a time zone is configured and the
                    // section has no URL; in every other case it is formatted as stored.
                    if (!TextUtils.isEmpty(tzString) && section != null && (section.mUrl == null)) {
                        pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, tzString);
                    }

                    String dateText = ArticleTimeStamp.getTimeStamp(tvPubDate.getContext(), pubDate, false);
                    tvPubDate.setText(dateText);
                }
            }

            String strippedDescription = Utils.stripHTMLTags(audioItem.getDescription());
            tvSegmentName.setText(strippedDescription);
            // A recycled or rebound row starts collapsed.
            tvSegmentName.setMaxLines(MAX_LINES);
            tvSegmentName.setEllipsize(TextUtils.TruncateAt.END);
            ivMoreLess.setImageResource(R.drawable.ic_arrow_drop_down);
            // Show the expand toggle only when the description is truncated
            tvSegmentName.post(() -> {
                int lines = tvSegmentName.getLineCount();
                int lastLineIndex = lines - 1;
                Layout layout = tvSegmentName.getLayout();
                if (layout != null && lastLineIndex >= 0) {
                    // With 8 lines and end ellipsizing, a 12-line description shows 8 lines and
                    // reports a nonzero ellipsis count on line index 7.
                    int ellipsisCount = layout.getEllipsisCount(lastLineIndex);
                    boolean isTruncated = (ellipsisCount > 0);
                    if (isTruncated) {
                        ivMoreLess.setVisibility(View.VISIBLE);
                    } else {
                        ivMoreLess.setVisibility(View.GONE);
                    }
                }
            });

            String audioUrl = audioItem.getAudioUrl();
            if (audioUrl.equals(nowPlayingAudioUrl)) {
                // Mutating gives this row its own drawable state, so starting or stopping it does
                // not touch other drawables loaded from the same resource.
                AnimationDrawable drawable = (AnimationDrawable) ResourcesCompat.getDrawable(ivPlayPause.getResources(),
                        R.drawable.audio_equalizer_animation_drawable,
                        ivPlayPause.getContext().getTheme()).mutate();
                ivPlayPause.setImageDrawable(drawable);
                // The animation runs while playing and is frozen while paused, so the current
                // track stays marked either way.
                if (AudioPlayerViewModel.getInstance().isPlaying()) {
                    drawable.start();
                } else {
                    drawable.stop();
                }
            } else {
                // Any other row, including a recycled one that used to show the equalizer, gets
                // the plain play icon.
                ivPlayPause.setImageResource(R.drawable.ic_play_circle_outline_24);
            }
        }

        @Override
        public void onClick(View view) {
            // A tap before the list is laid out again, after a player change, has no row.
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Tapping the description toggles playback the same way the button does.
            if (view.getId() == R.id.ivPlayPause ||
                    view.getId() == R.id.tvSegmentName) {
                adapterCallback.togglePlayPause((AudioDownloadsTable.AudioDownloadItem)
                        downloadedItems.get(getBindingAdapterPosition()));
            } else if (view.getId() == R.id.ivMoreLess) {
                // The expanded or collapsed state lives only in the view, not in the item.
                if (tvSegmentName.getMaxLines() == MAX_LINES) {
                    tvSegmentName.setMaxLines(Integer.MAX_VALUE);
                    tvSegmentName.setEllipsize(null);
                    ivMoreLess.setImageResource(R.drawable.ic_arrow_drop_up);
                } else {
                    tvSegmentName.setMaxLines(MAX_LINES);
                    tvSegmentName.setEllipsize(TextUtils.TruncateAt.END);
                    ivMoreLess.setImageResource(R.drawable.ic_arrow_drop_down);
                }
            } else if (view.getId() == R.id.ivMenu) {
                // The position and the item are captured now because the menu listener runs later,
                // when the user picks an option.
                int index = getBindingAdapterPosition();
                AudioDownloadsTable.AudioDownloadItem item = (AudioDownloadsTable.AudioDownloadItem) downloadedItems.get(index);
                PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_audio_download_actions, popupMenu.getMenu());
                // Attaching the listener after show still catches the choice, since a choice can
                // only come from a later tap.
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == R.id.menuGoToSection) {
                        adapterCallback.gotoSection(item.getSectionId());
                    } else if (menuItem.getItemId() == R.id.menuDeleteDownoad) {
                        SectionHandler.NewsSection section =
                                SectionHandler.getSection(item.getSectionId());

                        FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                        eventBuilder.setEventName("AudioAction");
                        eventBuilder.add(FBAnalytics.Param.CONTENT_URL, item.getAudioUrl())
                                .add(FBAnalytics.Param.SECTION_NAME, section != null ? section.mLabel : null)
                                .add(FBAnalytics.Param.VIDEO_TITLE, item.getTitle())
                                .add("method", "Delete Download");
                        FBAnalytics.logEvent(eventBuilder.build());

                        // Removes the stored download through the model; the adapter's list is
                        // updated separately below.
                        AudioDownloadsModel.getInstance().deleteDownloadItem(item.getAudioUrl());

                        // Drop the section header if this was the last item under it
                        if (adapterCallback.isSortBySection()) {
                            // When sorted by section, the entry before the item is either its
                            // header or another item. The header goes only when the entry after it
                            // is another header or the item is last. For example, deleting x at
                            // index 1 of ["A", x, "B", y] removes "A" and then x, leaving ["B",
                            // y].
                            Object prevItem = downloadedItems.get(index - 1);
                            if (prevItem instanceof String) {
                                if (downloadedItems.size() > (index + 1)) {
                                    Object nextItem = downloadedItems.get(index + 1);
                                    if (nextItem instanceof String) {
                                        downloadedItems.remove(prevItem);
                                    }
                                } else {
                                    downloadedItems.remove(prevItem);
                                }
                            }
                        }

                        // Removing by reference matters because dropping the header above has
                        // already shifted the indexes by one.
                        downloadedItems.remove(item);
                        // A full redraw is used because one or two rows may have disappeared.
                        notifyDataSetChanged();
                        // The count passed on includes header rows; in the example above it is 2.
                        adapterCallback.downloadItemDeleted(downloadedItems.size());
                    }
                    return true;
                });
            }
        }
    }

    /**
     * Holder for a header row, showing the section title stored as a String in the list.
     */
    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView tvSectionName;

        public SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            tvSectionName = itemView.findViewById(R.id.tvSectionName);
        }

        public void bindViewHolder(int position) {
            String sectionTitle = (String) downloadedItems.get(position);
            tvSectionName.setText(sectionTitle);
        }
    }

    /**
     * Implemented by the hosting screen. isSortBySection is consulted only on delete, to decide
     * whether a header row may need removing.
     */
    public interface AdapterCallback {
        void downloadItemDeleted(int remainingSize);
        void gotoSection(long sectionID);
        void togglePlayPause(AudioDownloadsTable.AudioDownloadItem item);
        boolean isSortBySection();
    }
}
