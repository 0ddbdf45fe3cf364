/*
 * Shows a section's audio content items in a RecyclerView, with banner ad rows placed between
 * them. The constructor copies the shared section content list, and setupBannerAds inserts ad
 * marker entries into that same list and asks AdUtils for ad views, which arrive through
 * onAdContainerReady and are stored in a small pool that ad rows take from in turn. Each audio row
 * is split into one segment per media entry, and each segment's play and download controls pass
 * actions to the host through AdapterCallback. The adapter observes AudioPlayerViewModel from
 * construction until it is detached, and rebinds every row on each change so the playing segment
 * shows an animated icon.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.MediaItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.model.SectionContentModel;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioSectionAdapter extends RecyclerView.Adapter implements
        onAdContainerReadyListener, Observer {
    /**
     * Receives play, download, delete and cancel requests from segment taps; onClick does nothing
     * while it is null.
     */
    private AdapterCallback adapterCallback;
    /**
     * Collapsed line limit for a segment caption; the more/less toggle compares getMaxLines
     * against it to tell which state the caption is in.
     */
    private static final int MAX_LINES = 8;
    private Context mContext;
    private boolean mUseBGimage;
    private boolean bgIsDark;
    /**
     * Mixed list: ContentTable.ContentItem entries are audio rows, and any other entry (the boxed
     * RowType.AD_CELL markers added by setupBannerAds) is an ad row, so positions here are adapter
     * positions.
     */
    private ArrayList<Object> audioItems;

    /**
     * Source-only int constants for view types; getItemViewType returns UNKNOWN for positions
     * outside the list.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RowType.UNKNOWN, RowType.AUDIO_ITEM, RowType.AD_CELL, RowType.NATIVE_AD_CELL})
    public @interface RowType {
        int UNKNOWN = 0;
        int AUDIO_ITEM = 2;
        int AD_CELL = 3;
        int NATIVE_AD_CELL = 4;
    }

    /**
     * Pool of ad views sized to the number of requested ads; slots stay null until
     * onAdContainerReady fills them, and the whole array is null when no ads were requested.
     */
    private View[] arrBannerAdViews;
    /**
     * Index of the pool slot the next ad row will take; it wraps to 0 at the end of the pool or
     * when it reaches an empty slot.
     */
    private int nextAdIndex = 0;
    /**
     * True only when the remote "ShowLockIcon" flag is on and canShowLockIcon passes for the
     * section that was current at construction; canShowLockIcon reads this field first, so a false
     * value turns off lock icons for every row.
     */
    private boolean showLockIcon;

    public AudioSectionAdapter(Context context, AdapterCallback adapterCallback) {
        mContext = context;
        this.adapterCallback = adapterCallback;
        audioItems = new ArrayList<>();
        // The adapter keeps its own copy, so the ad markers inserted next do not change the shared
        // model's list.
        audioItems.addAll(SectionContentModel.getInstance().getContentList());
        mUseBGimage = context.getResources().getBoolean(R.bool.use_section_front_background_image);
        bgIsDark = context.getResources().getBoolean(R.bool.section_front_background_image_is_dark);
        SectionHandler.NewsSection sectionFeed = SectionContentModel.getInstance().getSection();
        showLockIcon = RemoteConfig.getBoolean("ShowLockIcon");
        // The remote flag must be stored before this call, because canShowLockIcon returns false
        // at once when the field is false.
        showLockIcon = showLockIcon && canShowLockIcon(sectionFeed);
        // Ad markers must be inserted after the content is copied, since their positions are
        // computed from the list size.
        setupBannerAds();
        // Registers for player changes; onDetachedFromRecyclerView removes it again.
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    /**
     * Returns true only when the lock flag is set, the section has a product code that is not
     * empty or the text "null", and a login URL can be resolved.
     */
    private boolean canShowLockIcon(SectionHandler.NewsSection sectionFeed) {
        if (!showLockIcon || sectionFeed == null || TextUtils.isEmpty(sectionFeed.mProductCode)
                || sectionFeed.mProductCode.equalsIgnoreCase("null"))
            return false;

        // When no login URL is configured, the login type chooses a fallback: one type uses the
        // authentication URL and the other uses the authorization URL, and any other type keeps
        // the empty value.
        String loginUrl = AppConfig.getLoginUrl();
        if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            loginUrl = AppConfig.getAuthenticationUrl();
        } else if (TextUtils.isEmpty(loginUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            loginUrl = AppConfig.getAuthorizationUrl();
        }


        return !TextUtils.isEmpty(loginUrl) && !loginUrl.equalsIgnoreCase("null");
    }

    /**
     * Reads the ad frequency and first ad row from the section's banner JSON, or from the app-wide
     * banner settings when the section leaves them blank, or from integer resources when both are
     * blank. It then inserts AD_CELL markers and requests one ad view for each marker, up to
     * AdUtils.MAX_ADS.
     */
    private void setupBannerAds() {
        SectionHandler.NewsSection sectionFeed = SectionContentModel.getInstance().getSection();
        String sectionInlineFreq, sectionInlineStartRow = "";
        int adFrequency, startingAdRowNumber, offset, sizeBig = 0;

        try {
            AdProperties sectionAdProps;
            AdProperties settingsAdProps;
            if (sectionFeed != null && !TextUtils.isEmpty(sectionFeed.mBannerAdJson)) {
                sectionAdProps = new AdProperties(sectionFeed.mBannerAdJson);
            } else
                sectionAdProps = new AdProperties("");

            if (TextUtils.isEmpty(AppConfig.getBannerAds()))
                settingsAdProps = new AdProperties("");
            else
                settingsAdProps = new AdProperties(AppConfig.getBannerAds());
            // The section value wins for frequency, and an empty result falls back to the resource
            // default.
            if (!TextUtils.isEmpty(sectionAdProps.getSectionInlineFreq())) {
                sectionInlineFreq = sectionAdProps.getSectionInlineFreq();
            } else {
                sectionInlineFreq = settingsAdProps.getSectionInlineFreq();
            }
            if (!TextUtils.isEmpty(sectionInlineFreq)) {
                adFrequency = Integer.parseInt(sectionInlineFreq);
            } else {
                adFrequency = mContext.getResources().getInteger(R.integer.adFrequency);
            }
            // A frequency of 0 or less inserts no ad rows and requests no ads, so sizeBig stays 0
            // and the pool is null.
            if (adFrequency > 0) {
                if (TextUtils.isEmpty(sectionAdProps.getSectionInlineStartRow())) {
                    sectionInlineStartRow = settingsAdProps.getSectionInlineStartRow();
                } else {
                    sectionInlineStartRow = sectionAdProps.getSectionInlineStartRow();
                }
                if (TextUtils.isEmpty(sectionInlineStartRow)) {
                    startingAdRowNumber = mContext.getResources().getInteger(R.integer.firstAdRowNumber);
                } else {
                    startingAdRowNumber = Integer.parseInt(sectionInlineStartRow);
                }
                offset = 0;
                // The first ad is placed only inside the current list; row 0 or a start past the
                // end adds no first marker.
                if (startingAdRowNumber > 0 && startingAdRowNumber < audioItems.size()) {
                    audioItems.add(startingAdRowNumber, RowType.AD_CELL);
                    offset++;
                }
                // Each insert grows the list by one, so later positions already count earlier ads.
                // Example: 10 items, start 2, frequency 4 gives markers at 2 (size 11), 6 (size
                // 12) and 10 (size 13), then i=14 stops, so offset is 3.
                for (int i = startingAdRowNumber + adFrequency; i < audioItems.size(); i += adFrequency) {
                    audioItems.add(i, RowType.AD_CELL);
                    offset++;
                }
                // Ad rows beyond MAX_ADS reuse the same ad views in turn through nextAdIndex.
                sizeBig = Math.min(offset, AdUtils.MAX_ADS);

                for (int i = 0; i < sizeBig; i++) {
                    // Each call passes this adapter as the listener, and each view that becomes
                    // ready fills one pool slot through onAdContainerReady.
                    AdUtils.initBannerAdWaterFall(mContext, sectionFeed, AudioSectionAdapter.this, false);
                }
            }
        } catch (Exception e) {
            // A value that is not a number makes parseInt throw here, so some markers may already
            // be in the list while sizeBig is still 0.
            e.printStackTrace();
        }
        // Runs after the try block, so the pool is sized even when the ad setup fails partway.
        arrBannerAdViews = sizeBig > 0 ? new View[sizeBig] : null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type except AUDIO_ITEM, including UNKNOWN, gets the banner layout, so each
        // ViewHolder matches the cast made in onBindViewHolder.
        if (viewType == RowType.AUDIO_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sf_audio_item, parent, false);
            return new AudioItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sf_banner_ad_item, parent, false);
            return new BannerAdViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position < 0) {
            return;
        }

        switch (getItemViewType(position)) {
            case RowType.AUDIO_ITEM:
                ((AudioItemViewHolder) holder).bindViewHolder(position);
                break;
            case RowType.AD_CELL:
                Log.d("MF", "Trying to load banner ad: " + nextAdIndex + " at position: " + position);
                ((BannerAdViewHolder) holder).bindViewHolder();
                break;
            case RowType.UNKNOWN:
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside the list map to UNKNOWN, which onBindViewHolder leaves unbound.
        if (audioItems == null || position < 0 || position >= audioItems.size())
            return RowType.UNKNOWN;
        if (audioItems.get(position) instanceof ContentTable.ContentItem)
            return RowType.AUDIO_ITEM;
        else
            return RowType.AD_CELL;
    }

    @Override
    public int getItemCount() {
        return audioItems.size();
    }

    @Override
    public void onAdContainerReady(View adContainer) {
        // Fills the first empty pool slot, then rebinds every row so an ad row that is still empty
        // can take the new view. A view that arrives after every slot is full is not stored.
        for (int i = 0; i < arrBannerAdViews.length; i++) {
            if (arrBannerAdViews[i] == null) {
                arrBannerAdViews[i] = adContainer;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public interface AdapterCallback {
        void playAudio(@NonNull ContentTable.ContentItem audioItem, int mediaItemIndex);

        void downloadAudio(@NonNull ContentTable.ContentItem audioItem, int mediaItemIndex);

        void deleteDownloadedAudio(@NonNull String uri);

        void cancelAudioDownload(@NonNull String uri);

        RecyclerView getRecyclerView();
    }

    /**
     * Binds one content item as a title, a date, an optional thumbnail and a list of playable
     * segments, and handles taps on those segments.
     */
    public class AudioItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private final AppCompatImageView ivThumbnail;
        private final AppCompatTextView tvTitle;
        private final AppCompatTextView tvPubDate;
        /**
         * The first segment's controls sit directly in this layout. Each later segment is a child
         * view inflated into it, and the child count must be trimmed when a holder is reused for
         * an item with fewer segments.
         */
        private final LinearLayoutCompat segmentsLayout;

        public AudioItemViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPubDate = itemView.findViewById(R.id.tvPubDate);
            segmentsLayout = itemView.findViewById(R.id.segmentsLayout);
        }

        public void bindViewHolder(int position) {
            ContentTable.ContentItem item = (ContentTable.ContentItem) audioItems.get(position);
            SectionHandler.NewsSection sectionFeed = SectionHandler.getSection(item.getSectionID());
            String thumbUrl = item.getIconPath();
            if (!TextUtils.isEmpty(thumbUrl) && !thumbUrl.equalsIgnoreCase("null")) {
                ivThumbnail.setVisibility(View.VISIBLE);
                Glide.with(ivThumbnail).load(thumbUrl).into(ivThumbnail);
            } else {
                ivThumbnail.setVisibility(View.GONE);
            }
            String title = Utils.stripHTMLTags(item.getTitle());
            // The lock check runs against the item's own section, but the shared showLockIcon
            // field must also be true.
            if (canShowLockIcon(sectionFeed) && item.isPaid()) {
                ImageSpan d;
                if (Build.VERSION.SDK_INT >= 29) {
                    d = new ImageSpan(tvTitle.getContext(), R.drawable.paid_content, DynamicDrawableSpan.ALIGN_CENTER);
                } else {
                    d = new ImageSpan(tvTitle.getContext(), R.drawable.paid_content);
                }

                // The two leading spaces leave room for the icon: the span covers index 0 only, so
                // the drawable replaces the first space and the second space separates it from the
                // title.
                SpannableString spannableString1 = new SpannableString("  " + title);
                spannableString1.setSpan(d, 0, 1, 0);
                tvTitle.setText(spannableString1);
            } else {
                tvTitle.setText(title);
            }
            // A recycled row shows no earlier item's date.
            tvPubDate.setText("");
            // A date is shown only when the item has no modified publication date; otherwise the
            // field stays blank.
            if (item.getModifiedPubDate() == null) {
                Timestamp timestamp = item.getPubDate();
                if (timestamp != null) {
                    // Convert to local time when a time zone is configured and the section has no URL
                    String timezone = AppConfig.getTimeZone();
                    if (!TextUtils.isEmpty(timezone) && sectionFeed != null && sectionFeed.mUrl == null) {
                        timestamp = ArticleTimeStamp.convertToLocalTime(timestamp, timezone);
                    }
                    String pubDate = ArticleTimeStamp.getTimeStamp(mContext, timestamp, false);
                    tvPubDate.setText(pubDate);
                }
            }
            if (item.getMediaCount() > 0) {
                // Trims trailing child views so no extra segments remain. Example: a holder that
                // showed 4 segments, rebound to an item with 2, removes 2 views starting at index
                // 2.
                if (segmentsLayout.getChildCount() > item.getMediaCount()) {
                    int diff = segmentsLayout.getChildCount() - item.getMediaCount();
                    segmentsLayout.removeViews(segmentsLayout.getChildCount() - diff, diff);
                    Log.d(getClass().getName(), "bindViewHolder: removed views- " + diff);
                }
                JSONArray mediaArray;
                try {
                    mediaArray = new JSONArray(item.getMediaList());
                    // A JSON null in the first slot skips every segment, and a parse failure
                    // leaves whatever the trimmed layout already showed.
                    if (mediaArray.length() > 0 && !mediaArray.isNull(0)) {
                        for (int i = 0; i < mediaArray.length(); i++) {
                            JSONObject mediaObject = mediaArray.getJSONObject(i);
                            String caption = mediaObject.optString("caption");
                            String uri = mediaObject.optString("media");
                            addSegment(i, caption, uri);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // An item without a media list shows one segment built from its title and URI,
                // without the extra segments a recycled holder may carry.
                segmentsLayout.removeViews(1, segmentsLayout.getChildCount() - 1);
                addSegment(0, title, item.getUri());
            }
        }

        /**
         * Binds segment index into its root view: index 0 uses segmentsLayout itself, and a higher
         * index reuses the child at that index or inflates and appends a new one, so segments must
         * be added in increasing order.
         */
        private void addSegment(int index, String caption, String uri) {
            ViewGroup segmentRootView = segmentsLayout;
            if (index > 0) {
                segmentRootView = (ViewGroup) segmentsLayout.getChildAt(index);
                if (segmentRootView == null) {
                    Log.d(getClass().getName(), "addSegment() creating segment view");
                    segmentRootView = (ViewGroup) LayoutInflater.from(itemView.getContext())
                            .inflate(R.layout.sf_audio_segment_item, segmentsLayout, false);
                    segmentsLayout.addView(segmentRootView);
                } else {
                    Log.d(getClass().getName(), "addSegment() reusing segment view");
                }
            }
            AppCompatImageView ivPlayIcon = segmentRootView.findViewById(R.id.ivPlayIcon);
            AppCompatTextView tvSegmentName = segmentRootView.findViewById(R.id.tvSegmentName);
            AppCompatImageView ivDownload = segmentRootView.findViewById(R.id.ivDownload);
            AppCompatImageView ivMoreLess = segmentRootView.findViewById(R.id.ivMoreLess);
            // The index stored in the tags is what onClick reads to choose the media entry.
            ivMoreLess.setTag(index);

            tvSegmentName.setText(Utils.stripHTMLTags(caption));
            // Line count and ellipsis are known only after layout, so the check is posted; the
            // more/less toggle appears only when the last visible line is cut short.
            tvSegmentName.post(() -> {
                int lines = tvSegmentName.getLineCount();
                if (lines > 0) {

                    // Check the last line.
                    Layout layout = tvSegmentName.getLayout();
                    int lastLine = layout != null ? lines - 1 : -1;
                    if (lastLine >= 0) {
                        int ellipsisCount = layout.getEllipsisCount(lastLine);
                        if (ellipsisCount > 0) {
                            ivMoreLess.setVisibility(View.VISIBLE);
                        } else {
                            ivMoreLess.setVisibility(View.GONE);
                        }
                    }
                }
            });
            UIUtils.setAppColor(ivMoreLess);
            UIUtils.setAppColor(ivPlayIcon);
            UIUtils.setAppColor(ivDownload);
            segmentRootView.setTag(index);
            segmentRootView.setOnClickListener(this);
            ivDownload.setTag(index);
            ivDownload.setOnClickListener(this);
            ivMoreLess.setOnClickListener(v -> {
                // Switches between fully expanded (no limit, no ellipsis, up arrow) and collapsed
                // to MAX_LINES with an end ellipsis and a down arrow.
                if (tvSegmentName.getMaxLines() == MAX_LINES) {
                    tvSegmentName.setMaxLines(Integer.MAX_VALUE);
                    tvSegmentName.setEllipsize(null);
                    ivMoreLess.setImageResource(R.drawable.ic_arrow_drop_up);
                } else {
                    tvSegmentName.setMaxLines(MAX_LINES);
                    tvSegmentName.setEllipsize(TextUtils.TruncateAt.END);
                    ivMoreLess.setImageResource(R.drawable.ic_arrow_drop_down);
                }
            });
            AudioDownloadsTable.AudioDownloadItem downloadItem =
                    AudioDownloadsModel.getInstance().getDownloadInfo(uri);
            // A download record with a timestamp above 0 counts as finished, and a record with no
            // timestamp yet counts as still downloading.
            if (downloadItem == null) {
                ivDownload.setImageResource(R.drawable.ic_download);
            } else if (downloadItem.getDownloadTimestamp() > 0) {
                // already downloaded
                ivDownload.setImageResource(R.drawable.ic_download_done);
            } else {
                // currently downloading
                ivDownload.setImageResource(R.drawable.ic_action_cancel_download);
            }

            updatePlayButton(ivPlayIcon, uri);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while there is no callback or the holder has no adapter position,
            // for example while it is being removed.
            if (adapterCallback == null)
                return;
            else if (getBindingAdapterPosition() < 0) {
                return;
            }
            Object obj = audioItems.get(getBindingAdapterPosition());
            // Ad rows share the list, so a stale position could point at a marker; only content
            // items go further.
            if (!(obj instanceof ContentTable.ContentItem))
                return;
            ContentTable.ContentItem item = (ContentTable.ContentItem) obj;
            if (v.getTag() == null)
                return;

            // The tag is the segment index set in addSegment, and the root view and the download
            // icon both carry it.
            int mediaIndex = (int) v.getTag();
            // When no media item resolves at that index, a tap on the download icon falls through
            // to the play branch below.
            MediaItem mediaItem = MediaItem.fromJsonArray(item.getMediaList(), mediaIndex);

            if (v.getId() == R.id.ivDownload && mediaItem != null) {
                AudioDownloadsTable.AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(mediaItem.getMediaUrl());
                // The popup offers one action chosen by download state, with the same three states
                // as the icon in addSegment.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                Menu menu = popupMenu.getMenu();
                if (downloadItem == null) {
                    // not downloaded yet
                    menu.add("Download");
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        adapterCallback.downloadAudio(item, mediaIndex);
                        return true;
                    });
                    popupMenu.show();
                } else if (downloadItem.getDownloadTimestamp() > 0) {
                    // downloaded
                    menu.add("Remove Download");
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        adapterCallback.deleteDownloadedAudio(mediaItem.getMediaUrl());
                        return true;
                    });
                    popupMenu.show();
                } else {
                    // downloading
                    menu.add("Cancel Download");
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        adapterCallback.cancelAudioDownload(mediaItem.getMediaUrl());
                        return true;
                    });
                    popupMenu.show();
                }
            } else {
                String uri;
                // The URI is read again here only to check that something can be played; the
                // callback gets the item and index, not this URI.
                if (item.getMediaCount() > 0) {
                    JSONArray mediaArray;
                    uri = null;
                    try {
                        mediaArray = new JSONArray(item.getMediaList());
                        if (mediaArray.length() > mediaIndex && !mediaArray.isNull(mediaIndex)) {
                            JSONObject mediaObject = mediaArray.getJSONObject(mediaIndex);
                            uri = mediaObject.optString("media");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    uri = item.getUri();
                }

                if (TextUtils.isEmpty(uri)) {
                    // url doesn't exist
                    Toast.makeText(v.getContext(), "Unexpected error occurred!",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                adapterCallback.playAudio(item, mediaIndex);
            }
        }
    }

    /**
     * The segment whose URI equals the player's current media ID gets the equalizer animation,
     * which runs only while playing; every other segment gets the static play icon.
     */
    private void updatePlayButton(AppCompatImageView ivPlayIcon, String uri) {
        boolean isCurrentMedia = false;
        MediaMetadataCompat mediaMetadataCompat =
                AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        if (mediaMetadataCompat != null) {
            String currentMediaUri =
                    mediaMetadataCompat.getDescription().getMediaId();
            if (uri != null && uri.equals(currentMediaUri)) {
                // mutate gives this row its own drawable state, so starting or stopping it does
                // not change other rows that load the same resource.
                Drawable d = ResourcesCompat.getDrawable(
                        ivPlayIcon.getResources(),
                        R.drawable.audio_equalizer_animation_drawable,
                        ivPlayIcon.getContext().getTheme()).mutate();
                ivPlayIcon.setImageDrawable(d);
                if (AudioPlayerViewModel.getInstance().isPlaying()) {
                    ((AnimationDrawable) d).start();
                } else {
                    ((AnimationDrawable) d).stop();
                }
                isCurrentMedia = true;
            }
        }
        if (!isCurrentMedia) {
            ivPlayIcon.setImageResource(R.drawable.ic_play_circle_outline_24);
        }
    }

    /**
     * Holds one banner slot and fills it from the shared ad pool the first time it is bound.
     */
    public class BannerAdViewHolder extends RecyclerView.ViewHolder {

        private final FrameLayout adContainer;

        public BannerAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.adContainer);
        }

        public void bindViewHolder() {
            // A container that already holds an ad keeps it through rebinds, so
            // notifyDataSetChanged does not take another pool entry for it.
            if (arrBannerAdViews != null && adContainer.getChildCount() == 0) {
                View adView = arrBannerAdViews[nextAdIndex];

                // An empty slot past the first one sends the index back to 0. Example: a pool of 2
                // with only slot 0 ready serves slot 0, moves to 1, finds it empty on the next
                // bind, and tries slot 0 again.
                if (adView == null && nextAdIndex > 0) {
                    nextAdIndex = 0;
                    adView = arrBannerAdViews[nextAdIndex];
                }
                if (adView != null) {

                    // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so other ad views fill the
                    // container, while the Facebook AdView gets a fixed 320 by 50 dp, converted to
                    // pixels.
                    int width = -1, height = -1;

                    if (adView instanceof AdView) {
                        Log.d("MF", "Load facebook banner ad");
                        Resources r = mContext.getResources();
                        width = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 320, r.getDisplayMetrics());
                        height = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
                    } else {
                        Log.d("MF", "Load dfp banner ad");
                    }

                    // addView gives the view FrameLayout.LayoutParams, which the casts below
                    // depend on; a failure is printed and the index still moves on.
                    try {
                        adContainer.addView(adView);
                        ViewGroup.LayoutParams lp = adView.getLayoutParams();
                        ((FrameLayout.LayoutParams) lp).height = height;
                        ((FrameLayout.LayoutParams) lp).width = width;
                        adView.setLayoutParams(lp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nextAdIndex++;
                    if (nextAdIndex == arrBannerAdViews.length) {
                        nextAdIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Any notification from the player model rebinds every row so play icons follow the current
     * media and playback state.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof AudioPlayerViewModel) {
            notifyDataSetChanged();
        }
    }

    // The list hands the adapter back when it gets another one or none, so the player model lets
    // it go. Its screens make a new adapter each time, never taking one back.
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        AudioPlayerViewModel.getInstance().deleteObserver(this);
    }
}
