/*
 * Builds, once per process, an in-memory browse tree for Android Auto from audio data saved by the
 * loader: one browsable item for the livestream group and one per podcast category, each mapped to
 * a list of playable metadata entries. The constructor reads the saved data and then fills the
 * shared map, livestreams first and podcasts second. Callers can read the whole map, look up one
 * entry by media id, or run a case-insensitive substring search over media ids. All state is
 * static, so every call after the first works on the same tree whatever context is passed.
 */
package com.calvabex.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.androidautodataloader.businessmodel.AndroidAutoDataLoader;
import com.calvabex.androidautodataloader.networkmodel.AudioData;
import com.calvabex.androidautodataloader.networkmodel.Category;
import com.calvabex.androidautodataloader.networkmodel.Content;
import com.calvabex.androidautodataloader.networkmodel.Livestream;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AndroidAutoDataManager {
    private static AndroidAutoDataManager androidAutoDataManager;
    /**
     * Kept static after construction; it is used only in preparePodcasts, to decode the fallback
     * icon for categories without an icon URI.
     */
    private static Context mContext;
    /**
     * Null when the loader returns no saved data; both prepare methods then skip their work and
     * the map stays empty.
     */
    private static AudioData audioData;

    // Categories
    private static final HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> mainAudioData =
            new LinkedHashMap<>();

    // Ids of the top level of the hierarchy and known Android Auto client packages.
    public static String ROOT = "auto";
    public static String CLIENT_GEARHEAD = "com.google.android.projection.gearhead";
    public static String CLIENT_GEARHEAD_SIMULATOR = "com.google.android.autosimulator";
    public static String TOP_PARENT = "HOME";

    private AndroidAutoDataManager(Context context) {
        mContext = context;

        // The tree is built once from this snapshot, so data the loader saves afterwards does not
        // appear until the process restarts.
        audioData = new AndroidAutoDataLoader(mContext).getSavedData();

        // The order of these calls sets the iteration order of the linked map: the livestream
        // category comes first, then podcast categories in list order, which also decides which
        // entry wins in the id lookups below.
        prepareLiveAudios();
        preparePodcasts();
    }

    public static AndroidAutoDataManager getInstance(Context context) {
        // Only the context from the first call is stored; later calls ignore their argument and
        // get the existing instance.
        if (androidAutoDataManager == null) {
            androidAutoDataManager = new AndroidAutoDataManager(context);
        }

        return androidAutoDataManager;
    }

    private void prepareLiveAudios() {
        if (audioData != null) {
            // The group title serves as both media id and display title of the category, and is
            // copied into each stream's album field so a stream can be traced back to its group.
            String title = audioData.getLivestreams().getTitle();

            // The genre field carries the string "true" here and "false" for podcasts, which marks
            // an entry as live or on-demand.
            MediaMetadataCompat categoryDetailsMetadataCompat = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                    .build();

            MediaBrowserCompat.MediaItem category = new MediaBrowserCompat.MediaItem(
                    categoryDetailsMetadataCompat.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

            List<Livestream> liveStreams = audioData.getLivestreams().getLivestreams();

            ArrayList<MediaMetadataCompat> liveStreamsMetadataCompat = new ArrayList<>();

            // Each stream becomes a playable entry whose media id is its display name; the
            // duration is 0 because a livestream has no fixed length.
            for (Livestream currentLiveStream : liveStreams) {
                MediaMetadataCompat mediaItemMetadataCompat = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentLiveStream.getDisplayName())
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentLiveStream.getDisplayName())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentLiveStream.getDescription())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, currentLiveStream.getStreamUrlAndroid())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentLiveStream.getIconUrl())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                        .build();

                liveStreamsMetadataCompat.add(mediaItemMetadataCompat);
            } //for (Livestream currentLiveStream : liveStreams) - end

            // The category MediaItem is the key, so lookups in this class go through the map
            // values rather than the keys.
            mainAudioData.put(category, liveStreamsMetadataCompat);
        } //if (audioData != null) - end
    } //private void prepareLiveAudios() - end

    private void preparePodcasts() {
        if (audioData != null) {
            List<Category> podcasts = audioData.getAudio().getCategories();

            for (Category currentPodcastCategory : podcasts) {
                String title = currentPodcastCategory.getLabel();
                MediaMetadataCompat.Builder categoryDetailsMetadataCompatBuilder = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentPodcastCategory.getDescription())
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(false));

                // TextUtils.isEmpty treats null and "" alike, so either case uses the bundled app
                // icon as a bitmap; otherwise only the URI is stored and no bitmap is decoded.
                if (TextUtils.isEmpty(currentPodcastCategory.getIconUri())) {
                    Bitmap categoryDetailsMetadataIcon = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.app_icon);
                    categoryDetailsMetadataCompatBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                            categoryDetailsMetadataIcon);
                } else {
                    categoryDetailsMetadataCompatBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            currentPodcastCategory.getIconUri());
                }

                MediaMetadataCompat categoryDetailsMetadataCompat = categoryDetailsMetadataCompatBuilder.build();

                MediaBrowserCompat.MediaItem category = new MediaBrowserCompat.MediaItem(
                        categoryDetailsMetadataCompat.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                List<Content> categoryItems = currentPodcastCategory.getContent();
                ArrayList<MediaMetadataCompat> categoryItemsMetadataCompat = new ArrayList<>();

                for (Content currentCategoryItem : categoryItems) {
                    // Only the first multimedia entry supplies the media URL and thumbnail, so
                    // each content item must have at least one entry or get(0) throws.
                    String mediaItemUrl = currentCategoryItem.getMultimedia().get(0).getMedia();
                    String mediaItemIconUrl = currentCategoryItem.getMultimedia().get(0).getThumbnail();

                    // The item's description fills both the subtitle and the album field, unlike
                    // livestreams, whose album holds the group title.
                    MediaMetadataCompat mediaItemMetadataCompat = new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentCategoryItem.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentCategoryItem.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentCategoryItem.getDescription())
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaItemUrl)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaItemIconUrl)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                                    currentCategoryItem.getDescription())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(false))
                            .build();

                    categoryItemsMetadataCompat.add(mediaItemMetadataCompat);
                }

                mainAudioData.put(category, categoryItemsMetadataCompat);
            }
        }
    } //private void preparePodcasts() - end

    /**
     * Returns the shared map itself, not a copy, and it holds every category, podcasts as well as
     * the livestream group.
     */
    public HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> getLiveAudioData() {
        return mainAudioData;
    }

    /**
     * Returns metadata object for the given media item id.
     *
     * @param mediaItemId id of the media item whose metadata object is to be returned.
     */
    public MediaMetadataCompat getMediaMetadataCompat(String mediaItemId) {
        // Scans all categories in insertion order and returns the first exact match, so when a
        // livestream and a podcast share an id the livestream wins; null when nothing matches.
        Collection<ArrayList<MediaMetadataCompat>> allMediaMetadataCompat = mainAudioData.values();

        for (ArrayList<MediaMetadataCompat> categoryMedia : allMediaMetadataCompat) {
            for (MediaMetadataCompat mediaItem : categoryMedia) {
                // The comparison is exact and case-sensitive, unlike the search method below.
                if (mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaItemId)) {
                    return mediaItem;
                }
            }
        }

        return null;
    }

    /**
     * Returns a list holding the first media item metadata object, searched
     * across all categories, whose id matches the given search query.
     *
     * @param searchQuery search query terms
     */
    public ArrayList<MediaMetadataCompat> getMediaMetadataCompatForSearchQuery(String searchQuery) {
        ArrayList<MediaMetadataCompat> mediaMetadataCompatForSearchQuery = new ArrayList<>();

        // A null or empty query returns an empty list without scanning.
        if (TextUtils.isEmpty(searchQuery))
            return mediaMetadataCompatForSearchQuery;

        Collection<ArrayList<MediaMetadataCompat>> allMediaMetadataCompat = mainAudioData.values();

        for (ArrayList<MediaMetadataCompat> categoryMedia : allMediaMetadataCompat) {
            for (MediaMetadataCompat mediaItem : categoryMedia) {
                String mediaItemId = mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).toUpperCase();
                // Upper-casing both sides makes the match case-insensitive; for example, query
                // "news" becomes "NEWS" and matches the id "Morning News" through "MORNING NEWS".
                searchQuery = searchQuery.toUpperCase();

                // Any prefix or suffix match is also a substring match, so the result depends only
                // on the contains test.
                if (mediaItemId.contains(searchQuery)
                        || mediaItemId.startsWith(searchQuery)
                        || mediaItemId.endsWith(searchQuery)) {
                    mediaMetadataCompatForSearchQuery.add(mediaItem);

                    // Returning at the first hit means the list never holds more than one entry.
                    return mediaMetadataCompatForSearchQuery;
                }
            }
        }

        // An empty list here means no media id contained the query.
        return mediaMetadataCompatForSearchQuery;
    }
}
