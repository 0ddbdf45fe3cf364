/*
 * Keeps one shared, insertion-ordered catalog of playable audio entries keyed by media ID, each
 * stored as a MediaMetadataCompat record built from a live section, a station or content items.
 * Callers add entries through the addAudioItem overloads, most of which funnel into the
 * ten-argument builder that rejects empty IDs. addLiveAudioSection and addSectionAudioItems
 * instead replace the whole catalog, clearing it first. getMediaItems and getMetadata read the
 * catalog back, and updateDownloadStatus rewrites one entry's playback URI and download status.
 * Standard metadata keys carry app flags: disc number holds the section ID, year marks global
 * radio as 1 or 0, and genre holds "true" or "false" for live radio.
 */
package com.calvabex.audio.contentcatalogs;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioLibrary {
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static AudioLibrary audioLibrary;

    /**
     * LinkedHashMap keeps insertion order, so getMediaItems lists entries in the order they were
     * added; re-putting an existing ID replaces the value but keeps its original position. The
     * synchronized wrapper serializes each get, put, clear and forEach call on the map.
     */
    private final Map<String, MediaMetadataCompat> audioItems =
            Collections.synchronizedMap(new LinkedHashMap<>());


    /**
     * Browser root ID, "root" unless setRoot changes it; this class only stores it.
     */
    private String root = "root";

    private AudioLibrary() {

    }

    public static AudioLibrary getInstance(){
        if(audioLibrary == null){
            audioLibrary = new AudioLibrary();
        }

        return audioLibrary;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    /**
     * Converts every entry, in map order, into a MediaItem flagged only as playable, using the
     * description derived from its metadata; an empty catalog yields an empty list.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems(){
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        audioItems.forEach((id, metadata) ->
                result.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)));
        return result;
    }

    public MediaMetadataCompat getMetadata(String mediaId){
        return audioItems.get(mediaId);
    }


    public void addLiveAudioSection(SectionHandler.NewsSection section){
        // Live audio replaces everything, so the catalog holds exactly this one entry afterwards,
        // keyed and played by the section URL, with genre "true" marking it live and a duration of
        // 0.
        audioItems.clear();
        audioItems.put(section.mUrl, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section.mUrl)
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, (long) section.mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, section.mUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, section.mIconUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                .build());
    }

    public void addAudioItem(Station station, boolean isGlobalRadio){
        // A station carries no section of its own, so the section ID comes from the
        // StationsModel's current section; the live flag is always true.
        SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
        // The stream URL serves as both the ID and the playback URI, so adding the same station
        // twice overwrites the first entry instead of duplicating it.
        addAudioItem(station.getStreamUrlAndroid(), section.mSectionId, station.getDisplayName(),
                station.getDescription(), "", 0L,
                station.getStreamUrlAndroid(), station.getIconUrl(), isGlobalRadio, true);
    }

    /**
     * Adds one content item without clearing the catalog: an item with a positive media count
     * yields one entry per element of its JSON media list, otherwise one entry from its own URI.
     */
    public void addAudioItem(SectionHandler.NewsSection section, ContentTable.ContentItem item) {
        try {
            // The media list is parsed as a JSON array of objects whose "media", "thumbnail" and
            // "caption" fields supply the URL, image and subtitle.
            if (item.getMediaCount() > 0) {   // multiple audio items
                JSONArray jsonArray = new JSONArray(item.getMediaList());
                for(int i=0; i<jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if(jsonObject == null)
                        continue;

                    String title = item.getTitle();
                    String imageUrl = jsonObject.optString("thumbnail");
                    // optString returns "" for a missing key, and an empty audio URL makes the
                    // ten-argument overload skip that element.
                    String audioUrl = jsonObject.optString("media");
                    String description = jsonObject.optString(   "caption");
                    // An element without a thumbnail falls back to the section's icon.
                    if(imageUrl.length() == 0) {
                        imageUrl = section.mIconUrl;
                    }
                    // Every element shares the parent item's title and takes the section label as
                    // album; the caption becomes the subtitle.
                    addAudioItem(audioUrl, section.mSectionId, title, description,
                            section.mLabel, 0L , audioUrl, imageUrl,
                            false, false);
                }
            } else {
                String title = item.getTitle();
                String audioUrl = item.getUri();
                String imageUrl = item.getIconPath();
                // Unlike optString, getIconPath may return null, so both null and empty fall back
                // to the section icon.
                if(imageUrl == null || imageUrl.length() == 0)
                    imageUrl = section.mIconUrl;

                addAudioItem(audioUrl, section.mSectionId, title, null,
                        section.mLabel, 0L , audioUrl, imageUrl,
                        false, false);
            }

        } catch (JSONException e) {
            // A parse failure or bad element stops the remaining elements of this item; entries
            // added before it stay in the catalog.
            e.printStackTrace();
        }
    }

    /**
     * Keyed by the metadata's own media ID and replaces any entry with that ID; unlike the
     * ten-argument overload, no empty-ID check is made.
     */
    public void addAudioItem(MediaMetadataCompat mediaItem) {
        audioItems.put(mediaItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), mediaItem);
    }

    /**
     * Builds and stores one entry; a null or empty ID adds nothing. Example: isGlobalRadio true,
     * isLiveRadio false gives year 1 and genre "false", which the notification treats as non-live
     * audio.
     */
    public void addAudioItem(String id, long discNumber, String title, String subTitle, String album,
                             long duration, String uri, String artUri, boolean isGlobalRadio, boolean isLiveRadio) {
        if (TextUtils.isEmpty(id))
            return;

        audioItems.put(id, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNumber)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri)
                .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, isGlobalRadio ? 1 : 0)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(isLiveRadio))
                .build());
    }

    /**
     * A null list leaves the catalog untouched, but an empty list still clears it. Each item is
     * parsed as in the two-argument addAudioItem, and a JSONException skips only the rest of that
     * item before the loop continues with the next.
     */
    public void addSectionAudioItems(SectionHandler.NewsSection section,
                                     ArrayList<ContentTable.ContentItem> items) {
        if(items == null)
            return;

        clear();

        for(ContentTable.ContentItem item : items)
        {
            try {
                if (item.getMediaCount()>0) {   // multiple audio items
                    JSONArray jsonArray = new JSONArray(item.getMediaList());
                    for(int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if(jsonObject == null)
                            continue;

                        String title = item.getTitle();
                        String imageUrl = jsonObject.optString("thumbnail");
                        String audioUrl = jsonObject.optString("media");
                        String description = jsonObject.optString(   "caption");
                        if(imageUrl.length() == 0) {
                            imageUrl = section.mIconUrl;
                        }
                        addAudioItem(audioUrl, section.mSectionId, title, description,
                                section.mLabel, 0L , audioUrl, imageUrl,
                                false, false);
                    }
                } else {
                    String title = item.getTitle();
                    String audioUrl = item.getUri();
                    String imageUrl = item.getIconPath();
                    if(imageUrl == null || imageUrl.length()==0)
                        imageUrl = section.mIconUrl;

                    addAudioItem(audioUrl, section.mSectionId, title, null,
                            section.mLabel, 0L , audioUrl, imageUrl,
                            false, false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update with the downloaded status of 'mediaId'
     * Use the mediaId directly too if downloadedUri is null or empty
     */
    public void updateDownloadStatus(String mediaId, String downloadedUri) {
        // An unknown media ID changes nothing.
        MediaMetadataCompat oldItem = audioItems.get(mediaId);
        if(oldItem == null)
            return;

        long downloadStatus = MediaDescriptionCompat.STATUS_DOWNLOADED;
        String mediaUri = downloadedUri;
        // A null or empty downloaded URI reverts the entry: playback goes back to the media ID,
        // which for entries built here equals the original stream or audio URL, and the status
        // becomes not downloaded.
        if(downloadedUri == null || downloadedUri.length()==0) {
            mediaUri = mediaId;
            downloadStatus = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED;
        }

        // Metadata objects are immutable, so the entry is rebuilt by copying each field this class
        // writes and swapping in the new URI and status; any key not listed here is not carried
        // over to the new record.
        audioItems.put(mediaId, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                        oldItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER,
                        oldItem.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        oldItem.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        oldItem.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        oldItem.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        oldItem.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUri)
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, downloadStatus)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        oldItem.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE,
                        String.valueOf(oldItem.getString(MediaMetadataCompat.METADATA_KEY_GENRE)))
                .putLong(MediaMetadataCompat.METADATA_KEY_YEAR,
                        oldItem.getLong(MediaMetadataCompat.METADATA_KEY_YEAR))
                .build());
    }

    public void clear() {
        // Empties the catalog; addSectionAudioItems calls this before refilling it.
        audioItems.clear();
    }
}
